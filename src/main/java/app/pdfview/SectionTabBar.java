/*
 * Shows a spreadsheet as a horizontal strip of sheet tabs above a title line and a TableView. The
 * constructor wraps the cell list in a CellAddress, applies the reader's page info, builds one tab
 * per sheet and selects the first; each tab's ItemClickListener calls selectTab with that tab's
 * index. selectTab restyles the tabs, points the shared TableView at the chosen sheet and its
 * reader model, resets scrolling and the bitmap cache, and moves the selection to the first
 * visible cell with non-blank text.
 */
package app.pdfview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.document.SheetReader;

public final class SectionTabBar extends LinearLayout {
	/**
	 * Tab views are kept in sheet order, so a list index equals a sheet index.
	 */
	public final ArrayList tabViews;
	public final CellAddress sheetCells;
	public final SheetReader sheets;
	public final LinearLayout tabRow;
	public final TableView tableView;
	public final TextView titleView;
	public final ResponseResolver listener;
	/**
	 * selectTab sets this first, because the table's model lookup reads selectedIndex back through
	 * view.host.
	 */
	public int selectedIndex;

	public SectionTabBar(Context context, List cells, SheetReader sheets, ResponseResolver listener) {
		super(context);
		this.tabViews = new ArrayList();
		this.sheetCells = new CellAddress(cells);
		this.sheets = sheets;
		// Page info from the reader is applied to the sheet cells before any tab is built.
		this.sheetCells.applyPageInfo(sheets);
		this.listener = listener;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);

		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setFillViewport(true);
		this.tabRow = new LinearLayout(context);
		this.tabRow.setOrientation(LinearLayout.HORIZONTAL);
		this.tabRow.setPadding(this.dpToPx(10.0f), this.dpToPx(5.0f), this.dpToPx(10.0f), this.dpToPx(5.0f));
		scroller.addView(tabRow);
		// The tab strip is fixed at 50 dp and the title at 54 dp; the table takes the remaining
		// height through weight 1.
		this.addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, this.dpToPx(50.0f)));

		this.titleView = new TextView(context);
		this.titleView.setTextColor(Colors.text);
		this.titleView.setBackgroundColor(Colors.surface);
		this.titleView.setTextSize(14.0f);
		this.titleView.setMaxLines(2);
		this.titleView.setPadding(this.dpToPx(14.0f), this.dpToPx(8.0f), this.dpToPx(14.0f), this.dpToPx(8.0f));
		this.addView(this.titleView, new LayoutParams(LayoutParams.MATCH_PARENT, this.dpToPx(54.0f)));

		this.tableView = new TableView(this, context);
		this.addView(this.tableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// One tab per sheet. A tab's position is the index selectTab receives when it
		// is clicked.
		for (int i = 0; i < this.sheetCells.sheets.size(); i++) {
			TextView tab = new TextView(context);
			tab.setText(this.sheetCells.sheets.get(i).name);
			tab.setTextSize(14.0f);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(this.dpToPx(16.0f), 0, this.dpToPx(16.0f), 0);
			tab.setOnClickListener(new ItemClickListener(this, i));
			this.tabRow.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			this.tabViews.add(tab);
		}

		// selectTab reads the sheet at the given index, so it is skipped when there are none.
		if (!this.sheetCells.sheets.isEmpty()) {
			this.selectTab(0);
		}
	}

	public final int dpToPx(float dp) {
		// Rounds to the nearest pixel; for example, 10 dp at density 2.75 gives 27.5, which rounds
		// to 28.
		return Math.round(dp * this.getResources().getDisplayMetrics().density);
	}

	/**
	 * Highlights the tab at index and resets the table to that sheet. Index must lie within
	 * sheetCells.sheets, and the sheet's rowList must hold at least one row.
	 */
	public final void selectTab(int index) {
		this.selectedIndex = index;

		for (int i = 0; i < this.tabViews.size(); i++) {
			TextView tab = (TextView) this.tabViews.get(i);
			boolean active = i == index;
			// Only the active tab gets white bold text on the accent colour; all others get accent
			// text on the surface colour.
			tab.setTextColor(active ? Color.WHITE : Colors.accent);
			tab.setBackgroundColor(active ? Colors.accent : Colors.surface);
			tab.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
		}

		SheetModel sheet = this.sheetCells.sheets.get(index);
		TableView view = this.tableView;
		SheetReader doc = view.host.sheets;
		view.grid = sheet;
		// With no reader the model is null, and the search below then treats every row and column
		// as visible.
		view.model = doc == null ? null : doc.sheetAt(view.host.selectedIndex);
		// Cached bitmaps belong to the previous sheet, so they are cleared along with the scroll
		// position.
		view.bitmapCache.clear();
		view.scrollX = 0.0f;
		view.scrollY = 0.0f;
		// The default selection is the first listed row and the minimum column, and it stays in
		// place when no visible cell holds non-blank text.
		view.selectedRow = sheet.rowList.get(0);
		view.selectedCol = sheet.minColumn;

		// Select the first visible cell that holds non-blank text
		search:
		for (int row : sheet.rowList) {
			// A row or column counts as hidden only when the model reports a size of zero or less;
			// the negated test also treats a NaN size as visible.
			if (view.model == null || !(view.model.rowHeight(row) <= 0.0f)) {
				for (int col = sheet.minColumn; col <= sheet.maxColumn; col++) {
					if (view.model == null || !(view.model.columnWidth(col) <= 0.0f)) {
						IndexedCell cell = sheet.getCell(row, col);
						if (cell != null) {
							String text = cell.item.value;

							// The scan steps by code point, so a supplementary character counts
							// once; for text "  x", two spaces are skipped and the match is found
							// at offset 2.
							for (int offset = 0; offset < text.length(); offset += Character.charCount(text.codePointAt(offset))) {
								int code = text.codePointAt(offset);
								if (!Character.isWhitespace(code)) {
									view.selectedRow = row;
									view.selectedCol = col;
									// The labeled break leaves every loop at the first match, so
									// rows are tried in rowList order and columns from left to
									// right.
									break search;
								}
							}
						}
					}
				}
			}
		}

		// Offsets and the selection label are recomputed only after the new grid and selection are
		// set, and then a redraw is requested.
		view.updateOffsets();
		view.updateSelectionLabel();
		view.invalidate();
	}
}
