/*
 * Shows a slide deck one slide at a time in a script-free WebView, with previous and next buttons
 * and a page label below it. Every slide change goes through showPage, whether it comes from a
 * button or a swipe. showPage updates the controls at once and queues rendering of that slide on a
 * single-thread loader. Each request gets a fresh loadGeneration value, which is passed to
 * SlideRenderTask along with the index. SlideWebClient serves whatever htmlBytes holds. Once
 * closed is set, showPage accepts no further slide changes.
 */
package app.pdfview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.document.SlideDeck;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import kr.co.dorlavo.munseo.R;

import org.xml.sax.SAXException;

/*
 * 규칙:
 * 1. 슬라이드 페이지 렌더링은 단일 스레드 로더에서 수행
 * 2. 닫힌 상태(closed)인 경우 페이지 전환 차단
 */
public final class SlideNavigator extends LinearLayout {
    public final SlideDeck document;
    public final WebView webView;
    public boolean closed;
    public int pageIndex, loadGeneration;
    /**
     * The loader has one thread, so slide renders run one after another in the order they were
     * requested.
     */
    public final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * SlideWebClient reads this when the slide page is requested. volatile makes a newly assigned
     * array visible across threads.
     */
    public volatile byte[] htmlBytes;
    /**
     * SlideWebClient.onScaleChanged updates this with WebView's scale divided by display density.
     */
    public float zoomScale = 1;
    public final LinearLayout navBar;
    public final Button prevButton, nextButton;
    public final TextView pageLabel;

    public SlideNavigator(Context context, File file, ViewerActionTask onRecover) throws IOException, ParserConfigurationException, SAXException {
        super(context);
        document = new SlideDeck(file);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        // Slides are shown as static HTML, with no script, file access or content access.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // A fixed 100% text zoom keeps the system font size from changing the slide layout.
        settings.setTextZoom(100);
        webView.setBackgroundColor(Color.rgb(232, 235, 233));
        // Swipes map to PageStepTask kinds 0 and 1, the same kinds the previous and next buttons
        // use.
        webView.setOnTouchListener(new SwipeTouchListener(new PageStepTask(this, 0), new PageStepTask(this, 1)));
        webView.setWebViewClient(new SlideWebClient(this, context, onRecover));
        // Zero height with weight 1 lets the WebView fill whatever space the nav bar leaves.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        navBar = new LinearLayout(context);
        navBar.setGravity(Gravity.CENTER_VERTICAL);
        navBar.setPadding(toPixels(12), toPixels(5), toPixels(12), toPixels(5));
        prevButton = new Button(context);
        prevButton.setText(DocumentUtils.getLocalizedString(getContext(), R.string.previous));
        styleButton(prevButton);
        prevButton.setOnClickListener(new PageStepClickListener(this, 0));
        nextButton = new Button(context);
        nextButton.setText(DocumentUtils.getLocalizedString(getContext(), R.string.next));
        styleButton(nextButton);
        nextButton.setOnClickListener(new PageStepClickListener(this, 1));
        pageLabel = new TextView(context);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setTextSize(16);
        pageLabel.setTextColor(Colors.labelText);
        LayoutParams previousParams = new LayoutParams(0, toPixels(48), 1);
        previousParams.setMargins(0, 0, toPixels(8), 0);
        navBar.addView(prevButton, previousParams);
        navBar.addView(pageLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LayoutParams nextParams = new LayoutParams(0, toPixels(48), 1);
        nextParams.setMargins(toPixels(8), 0, 0, 0);
        navBar.addView(nextButton, nextParams);
        addView(navBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Queues the first slide. For an empty deck, showPage's bounds check returns early and the
        // label stays blank.
        showPage(0);
    }

    public int toPixels(int dp) {
        // Multiplies dp by density and rounds, so 12 dp at density 2.75 gives 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void showPage(int index) {
        // Out-of-range indexes and calls made after closing are ignored, not clamped.
        if (closed || index < 0 || index >= document.slides.size()) return;
        pageIndex = index;
        // The counter is incremented before the task is queued, so the newest request holds the
        // largest generation.
        int generation = ++loadGeneration;
        pageLabel.setText((pageIndex + 1) + " / " + document.slides.size());
        // On the first slide previous is disabled, and on the last slide next is disabled; a
        // one-slide deck disables both.
        prevButton.setEnabled(pageIndex > 0);
        nextButton.setEnabled(pageIndex + 1 < document.slides.size());
        loader.execute(new SlideRenderTask(this, index, generation));
    }

    public void styleButton(Button button) {
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Colors.buttonText);
        button.setMinWidth(0);
        button.setMinHeight(0);
        // Removing the state animator drops the default press elevation change. The ripple gives
        // the press feedback instead.
        button.setStateListAnimator(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Colors.buttonFill);
        background.setCornerRadius(toPixels(16));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Colors.ripple), background, null));
    }
}
