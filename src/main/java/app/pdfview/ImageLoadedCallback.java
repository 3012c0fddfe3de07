package app.pdfview;

import android.app.AlertDialog;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Locale;

import kr.co.dorlavo.munseo.MainActivity;

/**
 * Shows a decoded image (or PSD) on the UI thread, like DocumentTask mode 1 does for a PDF. The
 * status names the format and the size, for example "PNG · 800 × 600".
 */
public final class ImageLoadedCallback implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final int generation;
    public final File cacheFile;
    public final String name;
    public final Drawable drawable;
    public final String ext;

    public ImageLoadedCallback(MainActivity activity, AlertDialog dialog, int generation, File cacheFile,
                               String name, Drawable drawable, String ext) {
        this.activity = activity;
        this.dialog = dialog;
        this.generation = generation;
        this.cacheFile = cacheFile;
        this.name = name;
        this.drawable = drawable;
        this.ext = ext;
    }

    @Override
    public void run() {
        dialog.dismiss();
        // Drop the result when the activity is gone or a newer document was opened meanwhile
        if (activity.destroyed || generation != activity.openGeneration) {
            cacheFile.delete();
            return;
        }
        activity.cachedFile = cacheFile;
        activity.titleView.setText(name);
        activity.statusView.setText(ext.toUpperCase(Locale.ROOT) + " · " + drawable.getIntrinsicWidth()
                + " × " + drawable.getIntrinsicHeight());
        activity.imageView = new ZoomableImageView(activity);
        activity.imageView.setImageDrawable(drawable);
        // Animated GIF, WebP and AVIF images play from the start.
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
        activity.contentFrame.removeAllViews();
        activity.contentFrame.addView(activity.imageView, MainActivity.fullSizeParams());
    }
}
