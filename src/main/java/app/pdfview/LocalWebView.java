/*
 * A WebView subclass that carries a zoom value and pushes the app's UI language into the loaded
 * page. It also supplies static builders for 403 and 200 resource responses, both marked no-store.
 */
package app.pdfview;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/*
 * 캐시 저장을 막는(no-store) 리소스 응답을 만드는 도우미와 UI 언어 동기화를 제공함.
 */
public final class LocalWebView extends WebView {
    public float zoom;

    public static WebResourceResponse forbiddenResponse() {
        // The refusal has an empty body and is marked no-store, so it is not kept in a cache.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Map.of("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    public static WebResourceResponse streamResponse(String mimeType, InputStream stream) {
        // nosniff keeps WebView from guessing a type other than mimeType. The caller's stream
        // becomes the response body.
        return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", Map.of("Cache-Control", "no-store", "X-Content-Type-Options", "nosniff"), stream);
    }

    public final void syncUiLanguage() {
        // The optional call does nothing if the page has not defined setUiLanguage.
        evaluateJavascript("window.setUiLanguage?.('" + DocumentUtils.getLanguage(getContext()) + "')", null);
    }

    public LocalWebView(Context context) {
        super(context);
    }
}
