package app.pdfview;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import web.WebRequestHandler;

/**
 * Serves two fixed paths. "current" streams the file and "reflow.json" serves the text as UTF-8.
 * Any other path gets an empty response. kind is not read here.
 */
public final class ResponseResolver implements WebRequestHandler {
    public final int kind;
    public final Object file;
    public final Object text;

    public ResponseResolver(int kind, Object file, Object text) {
        this.kind = kind;
        this.file = file;
        this.text = text;
    }

    @Override
    public WebResourceResponse resolve(String path) {
        File file = (File) this.file;
        if ("current".equals(path)) {
            WebResourceResponse response;
            // A missing or unreadable file yields an empty response instead of an exception.
            try {
                response = Responses.ok("application/octet-stream", new FileInputStream(file));
            } catch (IOException e) {
                response = Responses.empty();
            }
            return response;
        }
        if ("reflow.json".equals(path)) {
            Charset charset = StandardCharsets.UTF_8;
            byte[] bytes = ((String) text).getBytes(charset);
            return Responses.ok("application/json", new ByteArrayInputStream(bytes));
        }
        return Responses.empty();
    }
}
