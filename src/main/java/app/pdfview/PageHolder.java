/*
 * Builds the views for one PDF page row in code. A vertical LinearLayout holds a frame that lays a
 * centered progress spinner over a zoomable page image, with a right-aligned page label below it.
 * The holder keeps references to these views, so the adapter can reuse a row and update its image,
 * spinner and label without looking them up.
 */
package app.pdfview;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PageHolder {
    public final LinearLayout root;
    public final FrameLayout imageContainer;
    public final ZoomableImageView pageView;
    public final TextView pageLabel;
    public final ProgressBar progressBar;

    public PageHolder(ViewGroup parent) {
        root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = toPixels(parent, 8);
        // The bottom padding is half the 8 dp side padding. PdfPageAdapter.getView sets this
        // padding again for each row depending on the mode.
        root.setPadding(pad, pad, pad, toPixels(parent, 4));
        root.setBackgroundColor(Colors.background);

        imageContainer = new FrameLayout(parent.getContext());
        // The frame wraps its content here; the adapter overwrites its height with the page height
        // it computes.
        root.addView(imageContainer,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        pageView = new ZoomableImageView(parent.getContext());
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageContainer.addView(pageView,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // It is added after the image, so the spinner draws on top of the page inside the frame.
        progressBar = new ProgressBar(parent.getContext());
        imageContainer.addView(progressBar,
            new FrameLayout.LayoutParams(
                toPixels(parent, 38),
                toPixels(parent, 38),
                Gravity.CENTER));

        pageLabel = new TextView(parent.getContext());
        pageLabel.setTextColor(Colors.text);
        pageLabel.setTextSize(12);
        pageLabel.setGravity(Gravity.END);
        pageLabel.setPadding(0, toPixels(parent, 5), toPixels(parent, 2), 0);

        root.addView(pageLabel,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Multiplies dp by density and rounds to the nearest pixel, so 8 dp at density 2.75 gives 22
     * px.
     */
    public static int toPixels(ViewGroup parent, int dp) {
        return Math.round(dp * parent.getResources().getDisplayMetrics().density);
    }
}
