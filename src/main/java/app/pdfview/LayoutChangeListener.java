/*
 * Layout listener for a page list. When the list actually changes size, it finds the page visible
 * now and posts a DelayedTask to bring that page back after the new layout.
 */
package app.pdfview;

import android.view.View;
import android.widget.ListView;

import kr.co.dorlavo.munseo.MainActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final ListView pageList;
    public final PdfPageAdapter adapter;

    public LayoutChangeListener(MainActivity activity, ListView pageList, PdfPageAdapter adapter) {
        this.activity = activity;
        this.pageList = pageList;
        this.adapter = adapter;
    }

    @Override
    public final void onLayoutChange(
            View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity activity = this.activity;
        // Keeps the current page in place when the list is resized.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            ListView activeList = activity.pageList;
            ListView pageList = this.pageList;
            // Reference check: only the list the activity currently shows is repositioned.
            if (activeList == pageList) {
                PdfPageAdapter adapter = this.adapter;
                // The page is captured now and passed to DelayedTask, which runs later through
                // post.
                int page = MainActivity.findVisiblePage(pageList, adapter.renderer.getPageCount());
                pageList.post(new DelayedTask(activity, pageList, adapter, page));
            }
        }
    }
}
