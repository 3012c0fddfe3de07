package app.pdfview;

import android.content.DialogInterface;

import kr.co.dorlavo.munseo.MainActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int selectedIndex;
    public final String[] items;

    public ChoiceClickListener(MainActivity activity, int selectedIndex, String[] items) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        dialog.dismiss();
        // Picking the entry that is already selected only closes the dialog. Any other index
        // submits a BackgroundTask to the activity's executor, off the UI thread.
        if (which == selectedIndex) {
            return;
        }
        BackgroundTask task = new BackgroundTask(activity, this.items, which, 1);
        activity.backgroundExecutor.submit(task);
    }
}
