package app.pdfview;

import android.app.AlertDialog;

import java.util.function.Consumer;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

/**
 * owner and extra are cast per kind. Kinds 0 and 1 are the progress and failure callbacks that
 * ConvertRunnable passes to the PrintJob.
 */
public final class ResultConsumer implements Consumer {
    public final int kind;
    public final Object owner;
    public final Object extra;

    public ResultConsumer(int kind, Object owner, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void accept(Object value) {
        Object extra = this.extra;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                {
                    String message = (String) value;
                    MainActivity activity = (MainActivity) owner;
                    ((AlertDialog) extra).dismiss();
                    activity.statusView.setText(message);
                    return;
                }
            case 1:
                {
                    String message = (String) value;
                    MainActivity activity = (MainActivity) owner;
                    ((AlertDialog) extra).dismiss();
                    // The failure path resets busy, re-enables the button and drops the
                    // print job, so a new conversion can start. The message is wrapped in an
                    // exception for showError.
                    activity.busy = false;
                    activity.menuButton.setEnabled(true);
                    activity.printJob = null;
                    activity.showError(DocumentUtils.getLocalizedString(activity, R.string.pdf_conversion_failed_title), new IllegalStateException(message));
                    return;
                }
        }
    }
}
