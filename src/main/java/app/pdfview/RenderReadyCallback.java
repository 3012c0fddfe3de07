/*
 * Handles one result from polling the docx viewer's renderReady value. evaluateJavascript returns
 * the value JSON-encoded, so "true" arrives as "\"true\"" and runs onSuccess, and "error" runs
 * onFailure. Anything else, such as the empty string, posts a DelayedTask to poll again in 500 ms
 * with the remaining retries.
 */
package app.pdfview;

import android.webkit.ValueCallback;

public final class RenderReadyCallback implements ValueCallback<String> {
    public final int retries;
    public final DocxWebView webView;
    public final PrintTask onSuccess;
    public final PrintTask onFailure;

    public RenderReadyCallback(
        int retries,
        DocxWebView webView,
        PrintTask onSuccess,
        PrintTask onFailure
    ) {
        this.webView = webView;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.retries = retries;
    }

    @Override
    public void onReceiveValue(String value) {
        if (this.webView.destroyed) return;
        if ("\"true\"".equals(value)) this.onSuccess.run();
        else if ("\"error\"".equals(value)) this.onFailure.run();
        // not ready yet: poll again later
        else this.webView.handler.postDelayed(
            new DelayedTask(this.retries, this.webView, this.onSuccess, this.onFailure), 500
        );
    }
}
