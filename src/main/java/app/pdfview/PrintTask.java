/*
 * UI-thread callbacks for printing a DOCX web view. Kind 0 sends the view to the system print
 * manager, and any other kind tells the user printing is not ready yet. Both kinds first check
 * that the activity is not destroyed and that this task's web view is still the activity's
 * docxView, so a callback for a view that has since been replaced does nothing.
 */
package app.pdfview;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Toast;

import app.document.DocumentModel;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class PrintTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final DocxWebView webView;

    public PrintTask(MainActivity activity, DocxWebView webView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    // Checked first, because the task can run after the activity has been torn
                    // down.
                    if (!activity.destroyed) {
                        DocxWebView current = activity.docxView;
                        WebView view = this.webView;
                        // Reference comparison against the view held now, not against any equal
                        // view.
                        if (view == current) {
                            DocumentModel document = activity.document;
                            // A null or modified document is not printed, and no message is shown.
                            if (document != null && !document.modified) {
                                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                                // getSystemService can return null when no print service is
                                // available; the message then goes only to the status line.
                                if (printManager == null) {
                                    activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.print_service_missing));
                                } else {
                                    // The try covers both createPrintDocumentAdapter and print, so
                                    // a failure in either shows an error dialog instead of
                                    // crashing.
                                    try {
                                        // The job name is a prefix string plus the title, and the
                                        // title is also the adapter's document name. The media is
                                        // ISO A4, in colour.
                                        printManager.print(DocumentUtils.getLocalizedString(activity, R.string.print_job_prefix) + activity.titleView.getText(),
                                                view.createPrintDocumentAdapter(activity.titleView.getText().toString()),
                                                new PrintAttributes.Builder()
                                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
                                        // Reached only after print returned without throwing; the
                                        // status just reports that the system print dialog was
                                        // opened.
                                        activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.print_dialog_opened));
                                    } catch (Exception e) {
                                        activity.showError(DocumentUtils.getLocalizedString(activity, R.string.print_failed), e);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    if (!activity.destroyed) {
                        DocxWebView current = activity.docxView;
                        // Same liveness and view checks as kind 0, but with no document condition;
                        // the not-ready message goes to both the status line and a long toast.
                        if (this.webView == current) {
                            activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.print_not_ready_status));
                            Toast.makeText(activity, DocumentUtils.getLocalizedString(activity, R.string.print_not_ready_toast), Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
        }
    }
}
