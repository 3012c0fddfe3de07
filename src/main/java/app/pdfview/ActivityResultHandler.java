package app.pdfview;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.document.Document;
import kr.co.dorlavo.munseo.MainActivity;

/**
 * Acts on a result according to the request code given at construction, and also applies window
 * insets as padding.
 */
public final class ActivityResultHandler implements p.c_2 {
    public final int requestCode;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    public void a(Object result) {
        MainActivity target = activity;
        int code = requestCode;
        b.b_2 activityResult = (b.b_2) result;
        switch (code) {
            case 0: {
                Intent data = activityResult.b;
                if (activityResult.a == -1 && data != null && data.getData() != null) {
                    target.openDocument(data.getData());
                }
                break;
            }
            // Request 1 exports to the returned Uri. A result that arrives while exporting is true
            // is ignored.
            case 1: {
                Intent data = activityResult.b;
                if (activityResult.a == -1 && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    Document document = target.currentDocument;
                    if (document != null && !target.exporting) {
                        // Text and selection are read now, so later edits do not change this
                        // export.
                        String text = target.inputView.getText().toString();
                        int index = target.selectedIndex;
                        // The flag and the disabled button are set before submitting, so a second
                        // result cannot start a parallel export.
                        target.exporting = true;
                        target.exportButton.setEnabled(false);
                        AlertDialog dialog = target.showProgressDialog(DocumentUtils.getLocalizedString(target, 2131296415));
                        ExportTask task = new ExportTask(target, uri, index, document, text, dialog);
                        target.executor.submit(task);
                    }
                }
                break;
            }
            default: {
                // Installs the pending update only when package installs are allowed; otherwise
                // only a status message is shown.
                if (target.pendingUpdateApk != null && !target.destroyed
                        && target.getPackageManager().canRequestPackageInstalls()) {
                    target.installUpdate();
                } else if (target.pendingUpdateApk != null && !target.destroyed) {
                    target.statusView.setText(DocumentUtils.getLocalizedString(target, 2131296282));
                }
                break;
            }
        }
    }

    public p.z b(View view, p.z insets) {
        int mask = activity.immersiveMode ? 132 : 7;
        l.b_2 padding = insets.a.f(mask);
        view.setPadding(padding.a, padding.b, padding.c, padding.d);
        // Insets are returned unchanged, so views below still receive them.
        return insets;
    }
}
