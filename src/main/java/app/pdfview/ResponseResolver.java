/*
 * Path handler for a WebViewAssetLoader that serves two virtual paths. "current" streams the bytes
 * of a file as application/octet-stream, and "reflow.json" returns a string encoded as UTF-8 JSON.
 * Every other path gets LocalWebView's forbidden response.
 */
package app.pdfview;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import androidx.webkit.WebViewAssetLoader;

public final class ResponseResolver implements WebViewAssetLoader.PathHandler {
    public final int kind;
    public final Object file;
    public final Object text;

    public ResponseResolver(int kind, Object file, Object text) {
        this.kind = kind;
        this.file = file;
        this.text = text;
    }

    @Override
    public WebResourceResponse handle(String path) {
        // The cast runs on every request, so file must be a File or null even when only
        // reflow.json is asked for.
        File file = (File) this.file;
        if ("current".equals(path)) {
            WebResourceResponse response;
            try {
                response = LocalWebView.streamResponse("application/octet-stream", new FileInputStream(file));
            } catch (IOException e) {
                // FileNotFoundException from opening the file is an IOException, so a file that is
                // missing or cannot be read gives a forbidden response.
                response = LocalWebView.forbiddenResponse();
            }
            return response;
        }
        if ("reflow.json".equals(path)) {
            // text is cast and encoded on each request; a null text throws here.
            byte[] bytes = ((String) text).getBytes(StandardCharsets.UTF_8);
            return LocalWebView.streamResponse("application/json", new ByteArrayInputStream(bytes));
        }
        return LocalWebView.forbiddenResponse();
    }
}
