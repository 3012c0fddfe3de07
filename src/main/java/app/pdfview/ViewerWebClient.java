/*
 * A WebViewClient shared by the docx viewer (mode 0) and the rhwp viewer (any other mode); mode
 * picks the view class to cast to and the rejection response to use. Every resource request is
 * answered locally. Only https requests to appassets.androidplatform.net reach the asset loader,
 * and any other host, or any path it does not handle, gets a rejection. Navigation is limited to
 * the one viewer page. A finished load pushes the UI language into the page, scale changes update
 * the view's zoom field, and a lost render process is passed to crashHandler.
 */
package app.pdfview;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

public final class ViewerWebClient extends WebViewClientCompat {
    public final Runnable crashHandler;
    public final WebViewAssetLoader resolver;
    public final WebView webView;
    public final int mode;

    public ViewerWebClient(WebView webView, WebViewAssetLoader resolver, Runnable crashHandler, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.resolver = resolver;
        this.crashHandler = crashHandler;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response;
        switch (mode) {
            case 0:
                Uri url = request.getUrl();
                // Both scheme and host must match, so the same host over http, or any other host,
                // gets the rejection without reaching the loader.
                if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())) {
                    response = DocxWebView.blankResponse();
                }
                else {
                    WebResourceResponse resourceResponse = this.resolver.shouldInterceptRequest(url);
                    // The loader returns null for paths with no registered handler. A null from
                    // shouldInterceptRequest would let WebView fetch the resource itself, so null
                    // is replaced by the rejection.
                    response = (resourceResponse == null) ? DocxWebView.blankResponse() : resourceResponse;
                }
                break;
            default:
                url = request.getUrl();
                if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())) {
                    response = LocalWebView.forbiddenResponse();
                }
                else {
                    WebResourceResponse resourceResponse = this.resolver.shouldInterceptRequest(url);
                    response = (resourceResponse == null) ? LocalWebView.forbiddenResponse() : resourceResponse;
                }
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so every URL except the exact viewer page is
        // blocked, including links inside the document.
        return switch (mode) {
            case 0 -> !"https://appassets.androidplatform.net/docx/viewer.html"
                .equals(request.getUrl().toString());
            default -> !"https://appassets.androidplatform.net/rhwp/viewer.html"
                .equals(request.getUrl().toString());
        };
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (mode) {
            case 0:
                // The language is pushed only after the viewer page itself finishes loading.
                if ("https://appassets.androidplatform.net/docx/viewer.html".equals(url)) {
                    ((DocxWebView) this.webView).applyUiLanguage();
                }
                break;
            default:
                if ("https://appassets.androidplatform.net/rhwp/viewer.html".equals(url))
                    ((LocalWebView) this.webView).syncUiLanguage();
        }
    }

    @Override
    public void onScaleChanged(WebView view, float before, float after) {
        switch (mode) {
            case 0:
                DocxWebView docxView = (DocxWebView) this.webView;
                // Stores the new scale divided by screen density, so a scale of 5.25 on a
                // 2.625-density screen stores 2.0.
                docxView.scale = after / docxView.getResources().getDisplayMetrics().density;
                break;
            default:
                LocalWebView hwpView = (LocalWebView) this.webView;
                hwpView.zoom = after / hwpView.getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (mode) {
            case 0:
                // Returning true keeps the app process alive after the renderer dies; under the
                // WebView contract this view must not be used afterwards.
                this.crashHandler.run();
                return true;
            default:
                this.crashHandler.run();
                return true;
        }
    }
}
