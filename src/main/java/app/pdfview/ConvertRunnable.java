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
 * UI-thread step after PdfWriteTask. It builds a PdfConverter, attaches HWP resource data and
 * loads the print page in a new WebView. It owns the temp files it receives.
 */
public final class ConvertRunnable implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final File layoutFile;
    public final String title;
    public final String name;
    public final AlertDialog dialog;
    public final DocumentModel source;

    public ConvertRunnable(MainActivity activity, File file, File layoutFile, String title, String name, AlertDialog dialog, DocumentModel source) {
        this.activity = activity;
        this.file = file;
        this.layoutFile = layoutFile;
        this.title = title;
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
        // If the activity is gone, the temp files are deleted here and no converter is created.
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
        String title = this.title;
        PrintJob newConverter = new PrintJob(activity, file, layoutFile, title, pdfName, onProgress, callback, onFailure);
        // Stored on the activity before the HWP step, which reads the converter back from there.
        activity.printJob = newConverter;
        DocumentModel source = this.source;
        // Only HwpDocument sources get assetData and layoutJson set here.
        if (source instanceof HwpDocument) {
            HwpDocument document = (HwpDocument) source;
            Collection collection = document.editedTexts.values();
            int size = collection.size();
            ArrayList list = new ArrayList<>(size);
            for (Object o : collection) {
                // A null resource value throws here, before any stream work starts.
                Objects.requireNonNull(o);
                list.add(o);
            }
            Collection resources = Collections.unmodifiableList(list);
            // Resources above the size limit are not handed to the converter.
            if (resources.stream().mapToLong(new StringLengthFunction()).sum() > 1000000L) {
                newConverter.dataBytes = null;
            } else {
                // Non-blank entries are mapped, joined with newlines and encoded as US-ASCII.
                // Characters outside ASCII become '?'.
                newConverter.dataBytes = ((String) resources.stream().filter(new NonBlankFilter(2)).map(new TextMapper(2))
                        .collect(Collectors.joining("\n"))).getBytes(StandardCharsets.US_ASCII);
            }
            PrintJob current = activity.printJob;
            String json = document.getProofJson();
            current.resultBytes = json.getBytes(StandardCharsets.UTF_8);
        }
        PrintJob converter = activity.printJob;
        byte[] assetData = converter.dataBytes;
        Activity context = converter.activity;
        if (assetData == null) {
            converter.fail(DocumentUtils.getLocalizedString(context, R.string.proof_text_too_large));
            return;
        }
        // A timeout task is posted for 120000 ms (2 minutes) before the page load starts.
        converter.handler.postDelayed(new WebViewTimeoutTask(converter, 1), 120000L);
        (converter.webView = new WebView(context)).getSettings().setJavaScriptEnabled(true);
        // A minimum font size of 1 and a text zoom of 100 stop font settings from enlarging or
        // clamping the rendered layout.
        converter.webView.getSettings().setMinimumFontSize(1);
        converter.webView.getSettings().setMinimumLogicalFontSize(1);
        converter.webView.getSettings().setTextZoom(100);
        // Only JavaScript is enabled. File access, content access, DOM storage and automatic
        // window opening stay off.
        converter.webView.getSettings().setAllowFileAccess(false);
        converter.webView.getSettings().setAllowContentAccess(false);
        converter.webView.getSettings().setDomStorageEnabled(false);
        converter.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        converter.webView.setWebViewClient(new DocumentWebClient(converter));
        converter.webView.loadUrl("https://appassets.androidplatform.net/print/index.html");
    }
}
