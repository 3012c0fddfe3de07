package app.pdfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import app.document.HwpDocument;
import app.document.DocumentModel;
import filters.NonBlankFilter;
import mappers.TextMapper;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

/**
 * UI-thread step after PdfWriteTask. It builds a PrintJob, attaches HWP proof data and
 * loads the print page in a new WebView. It owns the temp files it receives.
 */
public final class ConvertRunnable implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final File layoutFile;
    public final String mode;
    public final String name;
    public final AlertDialog dialog;
    public final DocumentModel source;

    public ConvertRunnable(MainActivity activity, File file, File layoutFile, String mode, String name, AlertDialog dialog, DocumentModel source) {
        this.activity = activity;
        this.file = file;
        this.layoutFile = layoutFile;
        this.mode = mode;
        this.name = name;
        this.dialog = dialog;
        this.source = source;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean destroyed = activity.destroyed;
        File file = this.file;
        File layoutFile = this.layoutFile;
        // If the activity is gone, the temp files are deleted here and no print job is created.
        if (destroyed) {
            file.delete();
            if (layoutFile != null) {
                layoutFile.delete();
            }
            return;
        }
        String pdfName = DocumentUtils.withExtension(name, "pdf");
        AlertDialog dialog = this.dialog;
        ResultConsumer onProgress = new ResultConsumer(0, activity, dialog);
        ViewerActionTask callback = new ViewerActionTask(activity, 24);
        ResultConsumer onFailure = new ResultConsumer(1, activity, dialog);
        String mode = this.mode;
        PrintJob newJob = new PrintJob(activity, file, layoutFile, mode, pdfName, onProgress, callback, onFailure);
        // Stored on the activity before the HWP step, which reads the job back from there.
        activity.printJob = newJob;
        DocumentModel source = this.source;
        // Only HwpDocument sources get expectedText and proofJson set here.
        if (source instanceof HwpDocument) {
            HwpDocument document = (HwpDocument) source;
            Collection collection = document.editedTexts.values();
            int size = collection.size();
            ArrayList list = new ArrayList<>(size);
            for (Object text : collection) {
                // A null edited text throws here, before any stream work starts.
                Objects.requireNonNull(text);
                list.add(text);
            }
            Collection texts = Collections.unmodifiableList(list);
            // Edited texts above the size limit are not handed to the job.
            if (texts.stream().mapToLong(new StringLengthFunction()).sum() > 1000000L) {
                newJob.expectedText = null;
            } else {
                // Non-blank entries are mapped, joined with newlines and encoded as US-ASCII.
                // Characters outside ASCII become '?'.
                newJob.expectedText = ((String) texts.stream().filter(new NonBlankFilter(2)).map(new TextMapper(2))
                        .collect(Collectors.joining("\n"))).getBytes(StandardCharsets.US_ASCII);
            }
            PrintJob current = activity.printJob;
            String json = document.getProofJson();
            current.proofJson = json.getBytes(StandardCharsets.UTF_8);
        }
        PrintJob job = activity.printJob;
        byte[] expectedText = job.expectedText;
        Activity context = job.activity;
        if (expectedText == null) {
            job.fail(DocumentUtils.getLocalizedString(context, R.string.proof_text_too_large));
            return;
        }
        // A timeout task is posted for 120000 ms (2 minutes) before the page load starts.
        job.handler.postDelayed(new WebViewTimeoutTask(job, 1), 120000L);
        (job.webView = new WebView(context)).getSettings().setJavaScriptEnabled(true);
        // A minimum font size of 1 and a text zoom of 100 stop font settings from enlarging or
        // clamping the rendered layout.
        job.webView.getSettings().setMinimumFontSize(1);
        job.webView.getSettings().setMinimumLogicalFontSize(1);
        job.webView.getSettings().setTextZoom(100);
        // Only JavaScript is enabled. File access, content access, DOM storage and automatic
        // window opening stay off.
        job.webView.getSettings().setAllowFileAccess(false);
        job.webView.getSettings().setAllowContentAccess(false);
        job.webView.getSettings().setDomStorageEnabled(false);
        job.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        job.webView.setWebViewClient(new DocumentWebClient(job));
        job.webView.loadUrl("https://appassets.androidplatform.net/print/index.html");
    }
}
