/*
 * A WebView that shows one docx file through a local viewer page. The constructor restricts the
 * settings, routes /docx/ to bundled assets and /document/ to the file, installs the client and
 * swipe handling, and then loads the viewer. The static builders produce the 403 and 200 replies
 * shared with AssetLoader and ViewerWebClient. destroy sets destroyed and clears the handler, so
 * queued polls and late JavaScript callbacks stop.
 */
package app.pdfview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;

public final class DocxWebView extends WebView {
    /**
     * Main-looper handler used for render-ready polling; destroy removes every callback queued on
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zoom relative to screen density, written by ViewerWebClient.onScaleChanged; it stays 1 until
     * the first scale change.
     */
    public float scale = 1;
    public boolean destroyed;

    public DocxWebView(Context context, File docxFile, ViewerActionTask onRenderCrash) {
        super(context);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // With no file or content access and no DOM storage, the page can only get resources
        // through the asset-loader routes set up below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);

        List<Pair<String, WebViewAssetLoader.PathHandler>> loaders = new ArrayList<>(); // 핸들러 만들기
        loaders.add(new Pair<>("/docx/", new AssetLoader(context, 0)));
        // Requests under /document/ are served from the docx file by a ResponseResolver.
        loaders.add(new Pair<>("/document/", new ResponseResolver(8, docxFile, "[]")));

        WebViewAssetLoader.Builder routes = new WebViewAssetLoader.Builder();
        for (final var loader : loaders) {
            routes.addPathHandler(loader.first, loader.second);
        }
        setWebViewClient(new ViewerWebClient(this, routes.build(), onRenderCrash, 0));
        setOnTouchListener(new SwipeTouchListener(new DocxPageTurner(this, 0), new DocxPageTurner(this, 1)));
        // appassets.androidplatform.net is WebViewAssetLoader's default domain, so this https URL
        // is answered by the handlers above rather than the network.
        loadUrl("https://appassets.androidplatform.net/docx/viewer.html");
    }

    public static WebResourceResponse blankResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            HttpURLConnection.HTTP_FORBIDDEN,
            "Forbidden",
            Map.of("Cache-Control", "no-store"),
            new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * nosniff makes WebView keep the declared MIME type instead of guessing it from the content,
     * and no-store keeps responses out of the cache.
     */
    public static WebResourceResponse streamResponse(String mimeType, InputStream data) {
        return new WebResourceResponse(
            mimeType,
            "UTF-8",
            HttpURLConnection.HTTP_OK,
            "OK",
            Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"),
            data
        );
    }

    @Override
    public void destroy() {
        // The flag is set before the queue is cleared, so a poll callback that still arrives, such
        // as a pending evaluateJavascript result, returns early.
        this.destroyed = true;
        this.handler.removeCallbacksAndMessages(null);
        super.destroy();
    }

    public void applyUiLanguage() {
        String language = DocumentUtils.getLanguage(this.getContext());
        // The language string is placed inside single quotes in the script, and the optional call
        // is skipped if the page lacks setUiLanguage.
        this.evaluateJavascript("window.setUiLanguage?.('" + language + "')", null);
    }
}
