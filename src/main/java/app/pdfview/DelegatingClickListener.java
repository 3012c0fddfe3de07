/*
 * Click listener that runs its stored Runnable on each click. The kind-0 branch and the default
 * branch both only call run, so any kind value gives the same result.
 */
package app.pdfview;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public DelegatingClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Runnable action = this.action;
        switch (this.kind) {
            case 0:
                {
                    action.run();
                    return;
                }
            default:
                {
                    action.run();
                    return;
                }
        }
    }
}
