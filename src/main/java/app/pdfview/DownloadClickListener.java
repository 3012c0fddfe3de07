/*
 * Positive-button handler for an update offer. It marks the activity as updating, shows a progress
 * dialog and submits UiTask kind 1 to the background executor, which downloads and then reports
 * back on the UI thread through UiTask kind 2 or 3.
 */
package app.pdfview;

import android.content.DialogInterface;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;
import update.UpdateInfo;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final UpdateInfo updateInfo;

    public DownloadClickListener(MainActivity activity, UpdateInfo updateInfo) {
        this.activity = activity;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        // The updating flag stops repeated clicks from starting a second download. UiTask
        // kinds 2 and 3 clear it, and so does onDestroy.
        if (!activity.destroyed && !activity.updating) {
            activity.updating = true;
            // Stored on the activity so UiTask kinds 2 and 3 can dismiss it and null the field.
            activity.progressDialog = activity.showProgressDialog(DocumentUtils.getLocalizedString(activity, R.string.update_downloading));
            UiTask task = new UiTask(1, activity, updateInfo);
            activity.backgroundExecutor.submit(task);
        }
    }
}
