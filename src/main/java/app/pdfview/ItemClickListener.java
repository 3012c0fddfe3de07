/*
 * Click listener bound to one tab position; every click calls the tab bar's selectTab with that
 * position.
 */
package app.pdfview;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final SectionTabBar target;
    public final int position;

    public ItemClickListener(SectionTabBar target, int position) {
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        target.selectTab(position);
    }
}
