/*
 * Refreshes a page list's "current / total" label and its previous and next buttons from the page
 * found visible in the list. The same label is pushed to the activity as well, but only while this
 * list and adapter are the ones the activity currently holds.
 */
package app.pdfview;

import android.graphics.pdf.PdfRenderer;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.dorlavo.munseo.MainActivity;

public final class PageIndicatorUpdater implements Runnable {
    public final MainActivity activity;
    public final ListView pageList;
    public final PdfPageAdapter state;
    public final TextView label;
    public final Button prevButton;
    public final Button nextButton;

    public PageIndicatorUpdater(
            MainActivity activity,
            ListView pageList,
            PdfPageAdapter state,
            TextView label,
            Button prevButton,
            Button nextButton) {
        this.activity = activity;
        this.pageList = pageList;
        this.state = state;
        this.label = label;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        PdfPageAdapter state = this.state;
        int pageCount = state.renderer.getPageCount();
        ListView pageList = this.pageList;
        // findVisiblePage gives a zero-based index; e.g. index 0 of 5 pages gives "1 / 5" with
        // prev disabled and next enabled, and index 4 gives "5 / 5" with next disabled.
        int page = MainActivity.findVisiblePage(pageList, pageCount);
        int pageNumber = page + 1;
        PdfRenderer renderer = state.renderer;
        label.setText(pageNumber + " / " + renderer.getPageCount());
        prevButton.setEnabled(page > 0);
        nextButton.setEnabled(pageNumber < renderer.getPageCount());
        // Both references must match, so an updater built for an earlier list or adapter leaves
        // the activity's label alone.
        if (activity.pageList == pageList && activity.pageAdapter == state) {
            activity.setPageLabel(pageNumber + " / " + renderer.getPageCount());
        }
    }
}
