/*
 * Moves a page list by one page, counting from the page found visible: kind 0 goes back and any
 * other kind goes forward. ScrollDirectionListener picks between the two.
 */
package app.pdfview;

import android.widget.ListView;

import kr.co.dorlavo.munseo.MainActivity;

public final class PageScroller implements Runnable {
    public final int kind;
    public final ListView pageList;
    public final PdfPageAdapter state;

    public PageScroller(ListView pageList, PdfPageAdapter state, int kind) {
        this.kind = kind;
        this.pageList = pageList;
        this.state = state;
    }

    @Override
    public final void run() {
        ListView pageList = this.pageList;
        PdfPageAdapter state = this.state;
        switch (this.kind) {
            case 0:
                {
                    // Clamped at 0, so on the first page it selects page 0 again.
                    pageList.setSelection(Math.max(0,
                            MainActivity.findVisiblePage(pageList, state.renderer.getPageCount()) - 1));
                    return;
                }
            default:
                {
                    // Clamped at the last index; e.g. with 3 pages and index 2 visible, min(2, 3)
                    // selects index 2 again.
                    pageList.setSelection(Math.min(state.renderer.getPageCount() - 1,
                            MainActivity.findVisiblePage(pageList, state.renderer.getPageCount()) + 1));
                    return;
                }
        }
    }
}
