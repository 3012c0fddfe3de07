package app.pdfview;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

/**
 * Kind 0 closes the dialog before running the action. Other kinds run the action and then reveal
 * the page bar, so the page bar is shown after whatever the action changed.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback callback;
    public final Runnable action;

    public ClickDispatcher(KeyEvent.Callback callback, Runnable action, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Runnable action = this.action;
        KeyEvent.Callback callback = this.callback;
        switch (this.kind) {
            case 0:
                {
                    ((Dialog) callback).dismiss();
                    action.run();
                    return;
                }
            default:
                {
                    ZoomController pageBar = (ZoomController) callback;
                    action.run();
                    pageBar.showAndAutoHide();
                    return;
                }
        }
    }
}
