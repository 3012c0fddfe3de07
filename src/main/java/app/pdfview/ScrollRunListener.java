/*
 * Runs the page-indicator updater on every scroll callback. Scroll state changes are ignored.
 */
package app.pdfview;

import android.widget.AbsListView;

public final class ScrollRunListener implements AbsListView.OnScrollListener {
    public final PageIndicatorUpdater action;
    public ScrollRunListener(PageIndicatorUpdater action){this.action=action;}
    public void onScroll(AbsListView view, int first, int visible, int total){action.run();}
    public void onScrollStateChanged(AbsListView view, int state){}
}
