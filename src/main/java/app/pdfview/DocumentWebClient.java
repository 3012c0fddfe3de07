/*
 * Serves a print job's WebView from the job's files, its in-memory bytes and the app assets, all
 * under the appassets.androidplatform.net HTTPS origin. Requests are matched by exact path: the
 * document, the reflow JSON, the expected text, the print page, and a fixed allowlist of scripts,
 * a font and WebAssembly. Anything else, including other hosts and schemes, gets a 403. When the
 * print page finishes loading and the job is not printing, polling of the job's readiness starts.
 * A render-process crash fails the job.
 */
package app.pdfview;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import kr.co.dorlavo.munseo.R;

public final class DocumentWebClient extends WebViewClient {
    public final PrintJob job;

    public DocumentWebClient(PrintJob job) {
        this.job = job;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only the print page starts polling. The printing check stops a later finish of this page
        // from polling again once printing has started.
        if ("https://appassets.androidplatform.net/print/index.html".equals(url) && !job.printing) {
            job.pollReadiness();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        detail.didCrash();
        job.fail(DocumentUtils.getLocalizedString(job.activity, R.string.render_process_unavailable));

        // Returning true tells WebView the loss was handled, so the app process is not killed
        // along with the renderer.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path;

        // Inline data:image URLs return null, which leaves them to WebView's default handling
        // instead of refusing them.
        if ("data".equals(uri.getScheme()) && uri.toString().startsWith("data:image/")) return null;

        if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())) {
            return PrintJob.forbiddenResponse();
        }

        // A failure while reading the path is answered with 403 rather than thrown back to
        // WebView.
        try {
            path = uri.getPath();
        } catch (Exception exception) {
            return PrintJob.forbiddenResponse();
        }

        // Opening a stream can throw, for example when a file or asset is missing. The catch below
        // turns any such failure into 403.
        try {
            if ("/document/current".equals(path)) {
                // A fresh stream is opened for each request, so every load reads the document from
                // its start.
                return PrintJob.streamResponse("application/octet-stream", new FileInputStream(job.documentFile));
            }

            if ("/document/reflow.json".equals(path)) {
                return PrintJob.streamResponse("application/json", new ByteArrayInputStream(job.proofJson));
            }

            if ("/print/expected.txt".equals(path)) {
                return PrintJob.streamResponse("text/plain", new ByteArrayInputStream(job.expectedText));
            }

            if ("/print/index.html".equals(path)) {
                // Without an htmlFile, an inline page is built. Its CSP allows scripts only from
                // this origin, plus WebAssembly compilation. The "hwp" mode loads one module
                // script, and any other mode gets the docx script set.
                return PrintJob.streamResponse(
                        "text/html",
                        job.htmlFile == null
                                ? new ByteArrayInputStream(
                                        ("<!doctype html><html lang=\"ko\"><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none';script-src 'self' 'wasm-unsafe-eval';style-src 'self' 'unsafe-inline';img-src data: blob: 'self';font-src data: blob: 'self';connect-src 'self';object-src 'none';base-uri 'none'\"><style>@page{margin:0}*{box-sizing:border-box}html,body,#pages{margin:0;padding:0;background:white}body{-webkit-print-color-adjust:exact;print-color-adjust:exact}.paper{overflow:hidden;break-after:page;page-break-after:always}.paper:last-child{break-after:auto;page-break-after:auto}#pages .docx-wrapper{background:white!important;padding:0!important;zoom:1!important}#pages .docx-wrapper>section.docx{margin:0!important;box-shadow:none!important;break-after:page;page-break-after:always}#pages .docx-wrapper>section.docx:last-child{break-after:auto;page-break-after:auto}</style></head><body><div id=\"pages\"></div>"
                                                + ("hwp".equals(job.mode) ? "<script type=\"module\" src=\"/print/hwp.js\"></script>"
                                                : "<script src=\"/docx/jszip.min.js\"></script><script src=\"/docx/docx-preview.min.js\"></script><script src=\"/docx/viewer.js\"></script><script src=\"/print/docx.js\"></script>")
                                                + "</body></html>")
                                                .getBytes(StandardCharsets.UTF_8))
                                : new FileInputStream(job.htmlFile)
                );
            }

            // Only these exact strings reach the asset manager, so no other path can open an
            // asset. The null check covers a URI that has no path.
            if (path != null && Set.of("/print/hwp.js", "/print/docx.js", "/print/ready.js", "/print/svg-ids.js",
                    "/print/text-styles.js", "/print/text-proof.js", "/rhwp/rhwp.js", "/rhwp/reflow-edits.js",
                    "/rhwp/source-fonts.js", "/rhwp/fonts/Title_Medium.woff", "/rhwp/rhwp_bg.wasm",
                    "/docx/viewer.js", "/docx/jszip.min.js", "/docx/docx-preview.min.js").contains(path)) {
                // The type is picked by suffix: /rhwp/rhwp_bg.wasm gets application/wasm, the
                // .woff font gets font/woff, and every other listed path is served as a script.
                String mimeType = path.endsWith(".wasm") ? "application/wasm" : path.endsWith(".woff") ? "font/woff" : "text/javascript";

                // The leading slash is dropped because asset paths are relative, so
                // /docx/viewer.js opens the asset docx/viewer.js.
                return PrintJob.streamResponse(mimeType, job.activity.getAssets().open(path.substring(1)));
            }
        } catch (Exception exception) {
            return PrintJob.forbiddenResponse();
        }

        // Paths on this origin that match none of the cases above are refused.
        return PrintJob.forbiddenResponse();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every navigation the page starts, so the WebView stays on what it
        // was given.
        return true;
    }
}
