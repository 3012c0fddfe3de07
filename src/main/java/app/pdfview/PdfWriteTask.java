/*
 * Background step of PDF conversion. It writes the document to a temp file in the cache directory
 * and, in html mode, also writes a layout HTML file. It then hands both files to ConvertRunnable
 * on the UI thread. On any exception it deletes whichever temp files exist and posts ErrorTask
 * kind 1 instead, so the files pass to ConvertRunnable only on success.
 */
package app.pdfview;

import android.app.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.document.DocumentModel;
import app.document.PptxDocument;
import kr.co.dorlavo.munseo.MainActivity;

public final class PdfWriteTask implements Runnable {
    public final MainActivity activity;
    public final DocumentModel source;
    public final String mode;
    public final String name;
    public final AlertDialog dialog;

    public PdfWriteTask(MainActivity activity, DocumentModel source, String mode, String name, AlertDialog dialog) {
        this.activity = activity;
        this.source = source;
        this.mode = mode;
        this.name = name;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        DocumentModel source = this.source;
        String mode = this.mode;
        String name = this.name;
        AlertDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        // Both start null so the catch block can tell which files were created before the failure.
        File sourceFile = null;
        File layoutFile = null;
        try {
            sourceFile = File.createTempFile("pdf-source-", ".document", activity.getCacheDir());
            // try-with-resources closes the stream before the file is read again, by the PPTX
            // layout step or later by ConvertRunnable.
            try (OutputStream stream = new FileOutputStream(sourceFile)) {
                source.write(stream);
            }
            // Constant-first equals: a null mode skips the layout step, and layoutFile stays null,
            // which ConvertRunnable checks before deleting.
            if ("html".equals(mode)) {
                layoutFile = File.createTempFile("pdf-layout-", ".html", activity.getCacheDir());
                // layoutFile is already assigned, so if this open or the layout writing throws,
                // the catch still deletes it.
                FileOutputStream fileStream = new FileOutputStream(layoutFile);
                try (BufferedOutputStream stream = new BufferedOutputStream(fileStream)) {
                    LayoutHtmlWriter writer = new LayoutHtmlWriter(stream);
                    // A PptxDocument is laid out from the file just written. Other documents are
                    // laid out from the object itself.
                    if (source instanceof PptxDocument) {
                        writer.convertSlides(sourceFile);
                    } else {
                        writer.writeTable(source);
                    }
                }
            }
            ConvertRunnable convert = new ConvertRunnable(activity, sourceFile, layoutFile, mode, name, dialog, source);
            // After this post, this thread no longer touches either file.
            activity.runOnUiThread(convert);
        } catch (Exception e) {
            if (sourceFile != null) {
                sourceFile.delete();
            }
            if (layoutFile != null) {
                layoutFile.delete();
            }
            // Kind 1 dismisses the dialog, clears busy and shows the conversion error only if the
            // activity is still alive.
            activity.runOnUiThread(new ErrorTask(activity, dialog, e, 1));
        }
    }
}
