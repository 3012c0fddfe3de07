/*
 * Runnable whose kind picks the job and decides how owner and payload are cast. Kind 0 finishes a
 * save. Kind 1 runs an update download on a worker thread and posts kind 2 (success, payload is
 * the downloaded file) or kind 3 (failure, payload is the Throwable) back to the UI thread. Kind 4
 * marks a page cell as failed, with owner as the page key. Any kind outside 0 to 4 does nothing.
 */
package app.pdfview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;
import update.UpdateInfo;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public UiTask(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object owner = this.owner;
        switch (kind) {
            // Save finished: dismisses the progress dialog, clears busy and re-enables the menu
            // button so another save can start.
            case 0:
                {
                    MainActivity activity = (MainActivity) owner;
                    ((AlertDialog) payload).dismiss();
                    activity.busy = false;
                    activity.menuButton.setEnabled(true);
                    activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.save_done_status));
                    Toast.makeText(activity, DocumentUtils.getLocalizedString(activity, R.string.save_done_toast), Toast.LENGTH_LONG).show();
                    return;
                }
            case 1:
                {
                    // Downloads the update in the background and reports back on the UI thread.
                    UpdateInfo source = (UpdateInfo) payload;
                    Activity activity = (MainActivity) owner;
                    try {
                        // DownloadClickListener submits this case to the background executor; the
                        // returned file becomes the payload of kind 2.
                        File file = DocumentUtils.downloadUpdate(activity, source);
                        activity.runOnUiThread(new UiTask(2, activity, file));
                    } catch (Throwable e) {
                        activity.runOnUiThread(new UiTask(3, activity, e));
                    }
                    return;
                }
            case 2:
                {
                    MainActivity activity = (MainActivity) owner;
                    // If the activity was destroyed during the download, nothing is done: the file
                    // is not stored and no install starts.
                    if (!activity.destroyed) {
                        activity.updating = false;
                        Dialog updateDialog = activity.progressDialog;
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                            activity.progressDialog = null;
                        }
                        // Stored on the activity before installing or asking for permission, so
                        // the file outlives this task.
                        activity.pendingUpdateApk = (File) payload;
                        // Without permission to request package installs, a dialog offers the
                        // settings screen through ButtonClickListener kind 1, and its cancel
                        // button just closes it.
                        if (activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.installUpdate();
                        } else {
                            new AlertDialog.Builder(activity).setTitle(DocumentUtils.getLocalizedString(activity, R.string.update_permission_title))
                                    .setMessage(DocumentUtils.getLocalizedString(activity, R.string.update_permission_message))
                                    .setNegativeButton(DocumentUtils.getLocalizedString(activity, R.string.update_permission_cancel), null)
                                    .setPositiveButton(DocumentUtils.getLocalizedString(activity, R.string.update_permission_settings),
                                            new ButtonClickListener(activity, 1)).show();
                        }
                    }
                    return;
                }
            case 3:
                {
                    MainActivity activity = (MainActivity) owner;
                    // Mirrors kind 2's cleanup: updating is cleared and the dialog is dropped
                    // before the error is shown, so a new download can be started.
                    if (!activity.destroyed) {
                        activity.updating = false;
                        Dialog updateDialog = activity.progressDialog;
                        if (updateDialog != null) {
                            updateDialog.dismiss();
                            activity.progressDialog = null;
                        }
                        activity.showError(DocumentUtils.getLocalizedString(activity, R.string.update_download_error), (Throwable) payload);
                    }
                    return;
                }
            case 4:
                {
                    // Only touches the holder if it still shows the same page.
                    PageHolder holder = (PageHolder) payload;
                    Object tag = holder.root.getTag(R.id.page_key);
                    // Calling equals on owner lets a null tag count as a mismatch; a holder tagged
                    // with another page's key is also left untouched.
                    if (((String) owner).equals(tag)) {
                        holder.progressBar.setVisibility(View.GONE);
                        TextView label = holder.pageLabel;
                        label.setText(DocumentUtils.getLocalizedString(label.getContext(), R.string.page_render_failed));
                    }
                    return;
                }
        }
    }
}
