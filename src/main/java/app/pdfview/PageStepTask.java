/*
 * The Runnable form of one page step: direction 0 calls showPage with pageIndex - 1, and any other
 * direction uses pageIndex + 1, wherever a posted task is needed.
 */
package app.pdfview;

public final class PageStepTask implements Runnable {
    public final int direction;
    public final SlideNavigator view;

    public PageStepTask(SlideNavigator view, int direction) {
        this.direction = direction;
        this.view = view;
    }

    @Override
    public void run() {
        switch (direction) {
            case 0:
                SlideNavigator view = this.view;
                view.showPage(view.pageIndex - 1);
                break;
            default:
                view = this.view;
                view.showPage(view.pageIndex + 1);
        }
    }
}
