/*
 * A click listener that passes pageIndex - 1 to the SlideNavigator's showPage when direction is 0,
 * and pageIndex + 1 otherwise, without range checks of its own.
 */
package app.pdfview;

import android.view.View;

public final class PageStepClickListener implements View.OnClickListener {
    public final int direction;
    public final SlideNavigator view;

    public PageStepClickListener(SlideNavigator view, int direction) {
        this.direction = direction;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        switch (this.direction) {
            case 0:
                SlideNavigator navigator = this.view;
                navigator.showPage(navigator.pageIndex - 1);
                return;
            default:
                navigator = this.view;
                navigator.showPage(navigator.pageIndex + 1);
        }
    }
}
