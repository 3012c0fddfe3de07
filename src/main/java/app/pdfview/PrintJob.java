/*
 * Drives printing of a document rendered in a WebView. pollReadiness asks the page for five
 * dataset values (ready flag, width, height, error, mixed sizes) and passes the JSON result to a
 * ScriptResultCallback; after 480 polls it fails with a timeout. startPrint opens the system print
 * dialog on A4 paper oriented by the reported size, with the adapter wrapped so that finishing
 * triggers cleanup and onDone. cleanup and fail run at most once through the finished flag: they
 * destroy the WebView and delete both files. The static helpers build the WebView resource
 * responses.
 */
package app.pdfview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kr.co.dorlavo.munseo.R;

public final class PrintJob {
    public final Activity activity;
    public final File documentFile;
    public final File htmlFile;
    public final String mode;
    public final String printName;
    public final ResultConsumer onStatus;
    public final ViewerActionTask onDone;
    public final ResultConsumer onError;
    /**
     * Main-looper handler; cleanup removes every callback and message on it, so nothing posted
     * here runs once the job ends.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public byte[] expectedText = new byte[0];
    public byte[] proofJson = "[]".getBytes(StandardCharsets.UTF_8);
    public WebView webView;
    /**
     * Number of readiness polls so far, compared against the limit of 480.
     */
    public int pollCount;
    /**
     * Set once the print dialog opens; after that, readiness polling stops.
     */
    public boolean printing;
    public boolean finished;

    public PrintJob(Activity activity,
             File documentFile,
             File htmlFile,
             String mode,
             String printName,
             ResultConsumer onStatus,
             ViewerActionTask onDone,
             ResultConsumer onError) {
        this.activity = activity;
        this.documentFile = documentFile;
        this.htmlFile = htmlFile;
        this.mode = mode;
        this.printName = printName;
        this.onStatus = onStatus;
        this.onDone = onDone;
        this.onError = onError;
    }

    /**
     * 403 response with an empty body, for requests the WebView should not be served.
     */
    public static WebResourceResponse forbiddenResponse() {
        return new WebResourceResponse(
                "text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    public static WebResourceResponse streamResponse(String mimeType, InputStream data) {
        // no-store stops caching and nosniff stops the WebView from guessing a different content
        // type.
        Map<String, String> headers = Map.of(
                "Cache-Control", "no-store",
                "X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(
                mimeType, "UTF-8", 200, "OK", headers, data);
    }

    public final void cleanup() {
        // Makes repeated calls no-ops, for example a fail arriving after onFinish has already
        // cleaned up.
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // Cleared after destroy; every later entry point checks finished before touching
            // webView.
            webView = null;
        }
        if (documentFile != null) documentFile.delete();
        if (htmlFile != null) htmlFile.delete();
    }

    public final void fail(String message) {
        // onError runs only for a job that was still live, so an error is reported at most once.
        if (finished) return;
        cleanup();
        onError.accept(message);
    }

    public final void pollReadiness() {
        // Expects webView to be set; a finished or printing job is not polled again.
        if (finished || printing) return;
        pollCount++;
        // The 481st call fails instead of evaluating the script.
        if (pollCount > 480) {
            fail(DocumentUtils.getLocalizedString(activity, R.string.print_ready_timeout));
            return;
        }
        // Missing dataset attributes become empty strings, so the result is always a five-element
        // JSON array of strings.
        String script =
                "JSON.stringify(["
                        + "document.documentElement.dataset.printReady||'',"
                        + "document.documentElement.dataset.width||'',"
                        + "document.documentElement.dataset.height||'',"
                        + "document.documentElement.dataset.printError||'',"
                        + "document.documentElement.dataset.mixedSizes||''"
                        + "])";
        webView.evaluateJavascript(script, new ScriptResultCallback(0, this));
    }

    public final void startPrint(double widthMm, double heightMm) {
        // If the activity is going away, the job is only cleaned up and no error is reported.
        if (finished || activity.isFinishing() || activity.isDestroyed()) {
            cleanup();
            return;
        }
        PrintManager printManager = (PrintManager) activity.getSystemService(
                Context.PRINT_SERVICE);
        if (printManager == null) {
            fail(DocumentUtils.getLocalizedString(activity, R.string.print_service_unavailable));
            return;
        }
        try {
            // Only orientation comes from the size: 297 by 210 gives landscape A4, while equal or
            // taller sizes give portrait.
            PrintAttributes.MediaSize baseSize = widthMm > heightMm
                    ? PrintAttributes.MediaSize.ISO_A4.asLandscape()
                    : PrintAttributes.MediaSize.ISO_A4.asPortrait();
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(baseSize)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build();
            PrintDocumentAdapter rawAdapter = webView.createPrintDocumentAdapter(printName);
            PrintDocumentAdapter adapter = new PrintAdapterWrapper(this, rawAdapter);
            // Set before print is called, so any poll still pending stops once it runs.
            printing = true;
            printManager.print(printName, adapter, attributes);
            onStatus.accept(DocumentUtils.getLocalizedString(activity, R.string.print_opened_prefix)
                    + (widthMm > heightMm
                    ? DocumentUtils.getLocalizedString(activity, R.string.print_landscape)
                    : DocumentUtils.getLocalizedString(activity, R.string.print_portrait))
                    + DocumentUtils.getLocalizedString(activity, R.string.print_opened_suffix));
        } catch (Exception e) {
            // Any exception from building attributes, creating the adapter or calling print ends
            // the job through fail, with the exception message appended.
            fail(DocumentUtils.getLocalizedString(activity, R.string.print_failed_prefix) + e.getMessage());
        }
    }
}
