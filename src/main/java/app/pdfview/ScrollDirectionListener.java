/*
 * Maps a scroll direction to a one-page step: a negative value runs the previous-page scroller,
 * and zero or a positive value runs the next-page scroller.
 */
package app.pdfview;

import java.util.function.IntConsumer;

public final class ScrollDirectionListener implements IntConsumer {
    public final PageScroller prev;
    public final PageScroller next;

    public ScrollDirectionListener(PageScroller prev, PageScroller next) {
        this.prev = prev;
        this.next = next;
    }

    @Override
    public final void accept(int direction) {
        (direction < 0 ? prev : next).run();
    }
}
