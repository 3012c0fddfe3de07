/*
 * Handles activity results and window insets for MainActivity, choosing behaviour by the
 * requestCode fixed at construction. Code 0 opens the returned document Uri, and code 1 starts an
 * export on the activity's ioExecutor behind a progress dialog. Every other code resumes a pending
 * update install if install permission is now granted, or shows a status message otherwise. The
 * same object also pads a view by cutout and caption insets or by system-bar insets, depending on
 * the activity's immersive flag. All state it reads and writes lives in fields of that shared
 * activity.
 */
package app.pdfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.document.DocumentModel;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult>,
        OnApplyWindowInsetsListener {
    public final int requestCode;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        MainActivity target = activity;
        switch (requestCode) {
            case 0: {
                Intent data = result.getData();
                // A result is used only when it is RESULT_OK and carries both an Intent and a Uri,
                // so a cancelled picker does nothing.
                if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
                    target.openDocument(data.getData());
                }
                break;
            }
            // Request 1 exports to the returned Uri. A result that arrives while busy is true is
            // ignored.
            case 1: {
                Intent data = result.getData();
                if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    DocumentModel document = target.document;
                    if (document != null && !target.busy) {
                        // The title and export mode are read now, so later changes do not alter
                        // this export.
                        String title = target.titleView.getText().toString();
                        int format = target.exportMode;
                        // busy is set and the menu disabled before the task is submitted, so a
                        // second result that arrives meanwhile fails the busy check above.
                        target.busy = true;
                        target.menuButton.setEnabled(false);
                        AlertDialog dialog = target.showProgressDialog(DocumentUtils.getLocalizedString(target, R.string.saving_document));
                        DocumentTask task = new DocumentTask(target, uri, format, document, title, dialog);
                        target.ioExecutor.submit(task);
                    }
                }
                break;
            }
            default: {
                // Both branches need a pending update APK and an activity that is not destroyed.
                // With install permission the update is installed; without it, only a status
                // message is shown.
                if (target.pendingUpdateApk != null && !target.destroyed
                        && target.getPackageManager().canRequestPackageInstalls()) {
                    target.installUpdate();
                } else if (target.pendingUpdateApk != null && !target.destroyed) {
                    target.statusView.setText(DocumentUtils.getLocalizedString(target, R.string.install_permission_missing));
                }
                break;
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // In immersive mode only cutout and caption-bar insets pad the view, so content can extend
        // under the hidden system bars.
        int mask = activity.immersiveMode
                ? WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.captionBar()
                : WindowInsetsCompat.Type.systemBars();
        Insets padding = insets.getInsets(mask);
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
