/*
 * Serves the bundled viewer files to a WebView through WebViewAssetLoader, and mode picks one of
 * three asset folders with its own allowlist. Each request path is checked against a fixed list
 * for the current mode. A path that is not on the list gets a rejection response. A listed path is
 * streamed from docx/, rhwp/ or print/, with a MIME type chosen from its name. In the first two
 * modes, viewer.html is read into a string and gets a UI-language meta tag inserted after <head>
 * before it is served. An IOException while opening an asset gets the same rejection as an
 * unlisted path.
 */
package app.pdfview;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import androidx.webkit.WebViewAssetLoader;

public final class AssetLoader implements WebViewAssetLoader.PathHandler {
    /**
     * Fixed at construction and switched on for every request, so one instance only ever serves
     * one folder.
     */
    public final int mode; // 0: docx, 1: rhwp, otherwise print
    public final Context context;

    public AssetLoader(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public WebResourceResponse handle(String path) {
        // WebViewAssetLoader passes the path relative to the prefix the handler was registered
        // under, so a request for /docx/viewer.css arrives here as "viewer.css".
        switch (mode) {
            case 0:
                String mimeType;
                switch (path) {
                    case "viewer.html":
                        mimeType = "text/html";
                        break;
                    case "viewer.js":
                        mimeType = "text/javascript";
                        break;
                    case "viewer.css":
                        mimeType = "text/css";
                        break;
                    case "jszip.min.js", "docx-preview.min.js":
                        mimeType = "text/javascript";
                        break;
                    default:
                        mimeType = null;
                }
                // A null MIME type marks an unlisted name, so no other asset in docx/ can be
                // opened. For example, "viewer.map" gets a 403 with an empty body and no-store
                // caching.
                if (mimeType == null) return DocxWebView.blankResponse();

                try {
                    // The template is read completely and rewritten in memory, so the response is
                    // built on a byte array. Try-with-resources closes the asset stream once it
                    // has been read.
                    if ("viewer.html".equals(path)) try (var input = context.getAssets().open("docx/" + path)) {
                        String html = DocumentUtils.readUiTemplate(input);
                        // String.replace inserts the meta tag after every literal "<head>", so the
                        // page can read the current UI language from its own markup.
                        html = html.replace("<head>", "<head>" +
                            "<meta name=\"munseo-ui-language\" content=\"" +
                            DocumentUtils.getLanguage(context) + "\">");
                        return DocxWebView.streamResponse(mimeType,
                            new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                    }
                    // Any other listed file is streamed as it is. The stream is handed to the
                    // response, so it is not closed here.
                    return DocxWebView.streamResponse(mimeType, context.getAssets().open("docx/" + path));
                } catch (IOException exception) {
                    return DocxWebView.blankResponse();
                }
            case 1:
                switch (path) {
                    case "viewer.html":
                        mimeType = "text/html";
                        break;
                    case "viewer.js", "rhwp.js", "source-fonts.js", "reflow-edits.js":
                        mimeType = "text/javascript";
                        break;
                    case "viewer.css":
                        mimeType = "text/css";
                        break;
                    // Browsers need the application/wasm type to compile WebAssembly from a
                    // streamed response.
                    case "rhwp_bg.wasm":
                        mimeType = "application/wasm";
                        break;
                    case "fonts/Title_Medium.woff":
                        mimeType = "font/woff";
                        break;
                    default:
                        mimeType = null;
                }
                // Same allowlist scheme as mode 0, but rejections use LocalWebView.forbiddenResponse
                // and successes use LocalWebView.streamResponse.
                if (mimeType == null) return LocalWebView.forbiddenResponse();

                try {
                    if ("viewer.html".equals(path)) try (var input = context.getAssets().open("rhwp/" + path)) {
                        String html = DocumentUtils.readUiTemplate(input);
                        html = html.replace("<head>", "<head>" +
                            "<meta name=\"munseo-ui-language\" content=\"" +
                            DocumentUtils.getLanguage(context) + "\">");
                        return LocalWebView.streamResponse(mimeType,
                            new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                    }
                    return LocalWebView.streamResponse(mimeType, context.getAssets().open("rhwp/" + path));
                } catch (IOException exception) {
                    return LocalWebView.forbiddenResponse();
                }
            // Any mode other than 0 and 1 serves only these three scripts from print/, all as
            // text/javascript, and rewrites nothing.
            default:
                if (!Collections.unmodifiableSet(new HashSet<>(Set.of(
                    "text-proof.js",
                    "text-styles.js",
                    "svg-ids.js"
                ))).contains(path)) return LocalWebView.forbiddenResponse();

                try {
                    return LocalWebView.streamResponse(
                        "text/javascript", this.context.getAssets().open("print/" + path)
                    );
                } catch (IOException exception) {
                    return LocalWebView.forbiddenResponse();
                }
        }
    }
}
