/*
 * UI-thread failure handler for saving (kind 0) and PDF conversion (any other kind). Both kinds
 * dismiss the progress dialog, clear busy and re-enable the menu button so the user can start
 * again, then show the error under a kind-specific localized title.
 */
package app.pdfview;

import android.app.AlertDialog;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class ErrorTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Exception error;

    public ErrorTask(MainActivity activity, AlertDialog dialog, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.error = error;
    }

    @Override
    public final void run() {
        Exception error = this.error;
        AlertDialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                {
                    // Kind 0 has no destroyed check and always calls showError.
                    dialog.dismiss();
                    activity.busy = false;
                    activity.menuButton.setEnabled(true);
                    activity.showError(DocumentUtils.getLocalizedString(activity, R.string.save_failed), error);
                    return;
                }
            default:
                {
                    dialog.dismiss();
                    activity.busy = false;
                    activity.menuButton.setEnabled(true);
                    // PdfWriteTask posts this kind from a worker thread, so the activity may be
                    // destroyed by the time it runs; the dialog and flags are still reset, but the
                    // error dialog is skipped.
                    if (!activity.destroyed) {
                        activity.showError(DocumentUtils.getLocalizedString(activity, R.string.pdf_conversion_error), error);
                    }
                    return;
                }
        }
    }
}
