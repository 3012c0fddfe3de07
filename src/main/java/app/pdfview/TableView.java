/*
 * Draws one spreadsheet sheet as a scrollable, pinch-zoomable grid with column and row headers,
 * and turns taps into cell selection and long presses into cell editing. updateOffsets turns
 * column widths and row heights into pixel offsets in columnX and rowY. indexAt searches those
 * arrays to map scroll positions and touch points to cells, and clampScroll, onDraw and
 * onTouchEvent all rely on them being current. onDraw paints layers in a fixed order over a
 * clipped body: fills and grid lines, plain cell text, merged cells, borders, images, text boxes,
 * and finally the headers. Nothing is drawn and touches are ignored while grid is null.
 */
package app.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.Collections;

import app.document.CellRange;
import app.document.CellStyle;
import app.document.ImageItem;
import app.document.Sheet;
import app.document.DocumentModel;
import app.document.TextBoxItem;
import encryption.Border;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;
import app.pdfview.Colors;

public final class TableView extends View {

	/**
	 * Shared by every drawing pass, so each pass that changes style, stroke, path effect or alpha
	 * must set or reset them before the next pass uses the paint.
	 */
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final SectionTabBar host;
	/**
	 * Supplies the displayed rows (rowList, ascending sheet row numbers), the column range
	 * minColumn..maxColumn, cell values and the overflow flag. When it changes, updateOffsets must
	 * run before the next draw or touch.
	 */
	public SheetModel grid;
	/**
	 * Optional source of sizes, styles, merges, borders, images and text boxes; when null the grid
	 * draws with default sizes and no styling.
	 */
	public Sheet model;
	/**
	 * Pixel offset of the content under the body area, excluding the headers, kept between 0 and
	 * the content size minus the visible body by clampScroll.
	 */
	public float scrollX;
	public float scrollY;
	public boolean dragging;
	public boolean multiTouch;
	public float touchX;
	public float touchY;
	public long downTime;
	/**
	 * Sheet row number of the selection, not an index into rowList, and -1 when nothing is
	 * selected; a merged range is always selected through its top-left cell.
	 */
	public int selectedRow = -1;
	public int selectedCol = -1;
	/**
	 * Reused for every cell and image rectangle so that onDraw does not allocate per cell.
	 */
	public final RectF rect = new RectF();
	public final DashPathEffect dashEffect;
	public final DashPathEffect dotEffect;
	/**
	 * Holds decoded bitmaps keyed by ImageItem so that each image is decoded once rather than on
	 * every frame.
	 */
	public final LruMap<ImageItem, Bitmap> bitmapCache = new LruMap<>(8, 0.75f, true);
	/**
	 * Cumulative pixel offsets: entry i is the left edge of display column i, and the last entry
	 * is the total content width.
	 */
	public float[] columnX = new float[0];
	public float[] rowY = new float[0];
	public float zoom = 1f;
	public final ScaleGestureDetector scaleDetector;

	public TableView(SectionTabBar host, Context context) {
		super(context);
		this.host = host;
		// Both patterns are built once here, in host.dpToPx units, and shared by every dashed or
		// dotted border.
		dashEffect = new DashPathEffect(new float[]{host.dpToPx(5), host.dpToPx(3)}, 0);
		dotEffect = new DashPathEffect(new float[]{host.dpToPx(1), host.dpToPx(2)}, 0);
		scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 0));
		setBackgroundColor(Color.WHITE);
		setClickable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
	}

	/**
	 * Returns the cell index whose span holds value. A miss gives -(insertion point)-1, so
	 * -index-2 is the slot starting below value. With sizes {0, 128, 288}, value 200 returns -3,
	 * then 1; value 128 matches exactly and gives 1; value 300 gives 2, clamped to 1; value -5
	 * gives -1, clamped to 0. The clamp keeps the result a valid cell index even for empty arrays,
	 * where it returns 0.
	 */
	public static int indexAt(float[] sizes, float value) {
		int index = Arrays.binarySearch(sizes, value);
		if (index < 0)
			index = -index - 2;
		return Math.max(0, Math.min(sizes.length - 2, index));
	}

	/**
	 * Reads the last offset of each array, so updateOffsets must already have filled them. When
	 * the content is smaller than the body area, the inner max makes the limit 0 and scrolling is
	 * pinned at the origin.
	 */
	public final void clampScroll() {
		if (grid == null)
			return;
		float contentWidth = columnX[columnX.length - 1];
		float contentHeight = rowY[rowY.length - 1];
		scrollX = Math.max(0, Math.min(scrollX, Math.max(0, contentWidth - (getWidth() - headerWidth()))));
		scrollY = Math.max(0, Math.min(scrollY, Math.max(0, contentHeight - (getHeight() - headerHeight()))));
	}

	public final float headerWidth() {
		return host.dpToPx(48);
	}

	/**
	 * sideX and sideY give the direction, +1 or -1, in which the second line of a double border is
	 * offset. Callers pass values pointing into the cell, so both strokes stay on the cell's own
	 * side of the edge.
	 */
	public final void drawBorder(Canvas canvas, Border border, float startX, float startY, float endX, float endY, int sideX, int sideY) {
		if (border == null)
			return;
		paint.setColor(border.color == null ? 0xFF000000 : border.color);
		paint.setStyle(Paint.Style.STROKE);
		String style = border.style;
		// Styles starting with "medium" get 2dp and "thick" gets 3dp; every other style gets a 1dp
		// stroke of at least one pixel, so thin lines never vanish at low density.
		paint.setStrokeWidth(style.startsWith("medium") ? host.dpToPx(2) : "thick".equals(style) ? host.dpToPx(3) : Math.max(1, host.dpToPx(1)));
		// Dash is tested first, so a style name containing both dash and dot draws dashed.
		paint.setPathEffect(style.contains("Dash") || style.contains("dash") ? dashEffect : style.contains("Dot") || style.contains("dot") ? dotEffect : null);
		if ("double".equals(style)) {
			paint.setStrokeWidth(Math.max(1, host.dpToPx(1)));
			canvas.drawLine(startX, startY, endX, endY, paint);
			float gap = host.dpToPx(2);
			canvas.drawLine(startX + sideX * gap, startY + sideY * gap, endX + sideX * gap, endY + sideY * gap, paint);
		} else {
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
		// Only the path effect is reset here; the paint is left in STROKE style with the border
		// colour, which the border pass restores afterwards.
		paint.setPathEffect(null);
	}

	public final float headerHeight() {
		return host.dpToPx(40);
	}

	/**
	 * Builds prefix sums starting at 0 with one more entry than there are columns or displayed
	 * rows. Row heights come from the sheet row numbers in rowList. Widths of 64 and 80 at
	 * density 2 and zoom 1 give {0, 128, 288}. This must run after any change to zoom or grid and
	 * before clampScroll or drawing.
	 */
	public final void updateOffsets() {
		if (grid == null)
			return;
		int columnCount = grid.maxColumn - grid.minColumn + 1;
		columnX = new float[columnCount + 1];
		for (int col = 0; col < columnCount; col++) {
			// With no model, columns default to 64 and rows to 24 before dpToPx and zoom, matching
			// the sizes the Javadoc example uses.
			float width = model == null ? 64 : model.columnWidth(grid.minColumn + col);
			columnX[col + 1] = columnX[col] + host.dpToPx(width) * zoom;
		}
		rowY = new float[grid.rowList.size() + 1];
		for (int row = 0; row < grid.rowList.size(); row++) {
			float height = model == null ? 24 : model.rowHeight(grid.rowList.get(row));
			rowY[row + 1] = rowY[row] + host.dpToPx(height) * zoom;
		}
	}

	// 字号单位为 pt，乘 4/3 换算为 px；无样式时默认约 11pt。
	public final void drawCellText(Canvas canvas, String text, CellStyle style, String ref, float left, float top, float right, float bottom) {
		// Padding scales with zoom and is taken off both sides. A 100px cell with 6px padding
		// leaves a 88px text width, and nothing is drawn when under one pixel remains.
		float padding = host.dpToPx(3) * zoom;
		int width = (int) (right - left - padding * 2);
		if (width < 1 || bottom <= top)
			return;

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(style == null || style.fontColor == null ? 0xFF000000 : style.fontColor);
		textPaint.setTextSize(host.dpToPx(style == null ? 14.6667f : style.fontSize * 4 / 3f) * zoom);
		int typeface = style == null ? Typeface.NORMAL : style.bold ? style.italic ? Typeface.BOLD_ITALIC : Typeface.BOLD : style.italic ? Typeface.ITALIC : Typeface.NORMAL;
		textPaint.setTypeface(Typeface.create(style == null ? "sans-serif" : style.fontName, typeface));
		textPaint.setUnderlineText(style != null && style.underline);
		String originalAlignment = style == null ? "" : style.horizontal;
		// The model may resolve a different alignment from the cell's text, but the indent test
		// below still uses the style's own horizontal value.
		String alignment = model == null ? originalAlignment : model.resolveAlignment(ref, text);
		float indentPadding = 0;
		if (style != null && style.indent > 0 && ("left".equals(originalAlignment) || "right".equals(originalAlignment))) {
			TextPaint indentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			indentPaint.setTypeface(Typeface.create(style.defaultFontName, Typeface.NORMAL));
			indentPaint.setTextSize(host.dpToPx(style.defaultFontSize * 4 / 3f) * zoom);
			// One indent level is the width of three spaces in the sheet's default font.
			// Right-aligned text loses that width without being shifted; left-aligned text is also
			// moved right by it.
			float indentSize = indentPaint.measureText("   ") * style.indent;

			indentPadding = "left".equals(alignment) ? indentSize : 0;
			if ((width -= indentSize) < 1)
				return;
		}

		// Matches an optional sign or currency symbol, digits with commas, an optional decimal
		// part and an optional percent. "$1,234.50" and "12%" count as numeric; "1.2.3" and "abc"
		// do not.
		boolean numeric = text.matches("[-+₩$€]?\\s*[0-9,]+(?:\\.[0-9]+)?%?");
		if ("center".equals(alignment))
			alignment = "CENTER";
		else if ("right".equals(alignment))
			alignment = "OPPOSITE";
		// 空白或 general 对齐的数值靠右
		else if ((alignment.codePoints().allMatch(Character::isWhitespace) || "general".equals(alignment)) && numeric)
			alignment = "OPPOSITE";
		else
			alignment = "NORMAL";

		Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
		if ("CENTER".equals(alignment))
			textAlignment = Layout.Alignment.ALIGN_CENTER;
		else if ("OPPOSITE".equals(alignment))
			textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		boolean wrap = style != null && style.wrapText;
		// Shrinking applies only to unwrapped text and only shrinks. With an 88px width and a
		// longest line of 176px, the scale is 0.5 and the text size halves; shorter text keeps
		// scale 1.
		if (!wrap && style != null && style.shrinkToFit) {
			float longest = 0;
			for (String line : text.split("\n", -1))
				longest = Math.max(longest, textPaint.measureText(line));
			float scale = Float.isFinite(longest) && Float.isFinite(width) && longest > 0 && width > 0 ? Math.min(1f, width / longest) : 1f;
			textPaint.setTextSize(textPaint.getTextSize() * scale);
		}
		// An unwrapped layout is made at least as wide as the whole text plus one pixel, so
		// StaticLayout never breaks the line. The offsets below pull the wider layout back so that
		// the alignment still refers to the cell width.
		int layoutWidth = wrap ? width : Math.max(width, (int) Math.ceil(textPaint.measureText(text)) + 1);
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, layoutWidth)
			.setAlignment(textAlignment)
			.setIncludePad(false)
			.build();
		float textLeft = left + padding + indentPadding;
		if (!wrap && textAlignment == Layout.Alignment.ALIGN_CENTER)
			textLeft -= (layoutWidth - width) / 2f;
		// For example, with a width of 88 and a layoutWidth of 120, right-aligned text moves 32px
		// left, so its end lands at the cell's padded right edge.
		if (!wrap && textAlignment == Layout.Alignment.ALIGN_OPPOSITE)
			textLeft -= layoutWidth - width;
		String verticalAlign = style == null ? "bottom" : style.verticalAlignment;
		// The default is bottom alignment, matching the unstyled case. A centred layout taller
		// than the cell gets a negative offset and is cut evenly by the clip.
		float textTop = "top".equals(verticalAlign) ? top + padding : "center".equals(verticalAlign) ? top + (bottom - top - layout.getHeight()) / 2f : bottom - padding - layout.getHeight();
		canvas.save();
		// The clip uses the bounds passed in, which for overflowing text already extend to the
		// aligned column. Text can therefore spill into neighbours but never past that span.
		canvas.clipRect(left, top, right, bottom);
		canvas.translate(textLeft, textTop);
		layout.draw(canvas);
		canvas.restore();
	}

	// EMU → px：9525 EMU = 1 px（96 DPI），再乘 density 与 zoom。
	public final float emuToPx(long emu) {
		return (float) (emu / 9525.0 * getResources().getDisplayMetrics().density * zoom);
	}

	/**
	 * Zoom is clamped to 0.5–3, and the ratio uses the clamped value, so at a limit the ratio is 1
	 * and the scroll stays put. The body point under the focus stays fixed. With a 96px header,
	 * scrollX 100, focusX 148 and zoom going from 1 to 2, content point 152 becomes 304, and
	 * scrollX becomes 304 - 52 = 252, which still puts it at x 148.
	 */
	public final void zoomAt(float factor, float focusX, float focusY) {
		float newZoom = Math.max(0.5f, Math.min(3f, zoom * factor));
		float ratio = newZoom / zoom;
		float headerW = headerWidth(), headerH = headerHeight();
		scrollX = (scrollX + focusX - headerW) * ratio - (focusX - headerW);
		scrollY = (scrollY + focusY - headerH) * ratio - (focusY - headerH);
		zoom = newZoom;
		// Offsets must be rebuilt before clampScroll, because the clamp reads the new content
		// extent.
		updateOffsets();
		clampScroll();
		invalidate();
	}

	public final void updateSelectionLabel() {
		if (grid == null)
			return;
		String columnName = CellAddress.columnName(selectedCol);
		IndexedCell cell = grid.getCell(selectedRow, selectedCol);
		// A missing cell or one holding only whitespace shows the localized empty-value text
		// instead of its value.
		String value = cell == null || cell.item.value.codePoints().allMatch(Character::isWhitespace) ? DocumentUtils.getLocalizedString(getContext(), R.string.empty_value) : cell.item.value;
		// When the grid is marked as overflowing, both the title and the accessibility description
		// carry the row-limit wording, so the user knows not every row is shown.
		String prefix = grid.overflow ? DocumentUtils.getLocalizedString(getContext(), R.string.row_limit_prefix) : "";
		host.titleView.setText(prefix + columnName + selectedRow + " · " + value);
		setContentDescription(grid.name + ", " + columnName + selectedRow + ", " + value + (grid.overflow ? DocumentUtils.getLocalizedString(getContext(), R.string.row_limit_suffix) : "") + DocumentUtils.getLocalizedString(getContext(), R.string.selected_cell));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (grid == null)
			return;
		Paint paint = this.paint;
		RectF rect = this.rect;
		SectionTabBar host = this.host;
		int headerWidth = (int) headerWidth();
		int headerHeight = (int) headerHeight();
		int columnCount = grid.maxColumn - grid.minColumn + 1;
		int firstCol = indexAt(columnX, scrollX);
		// The extra +1 covers the partly visible column at the right edge, capped at the last real
		// column; the same holds for rows.
		int lastCol = Math.min(columnCount - 1, indexAt(columnX, scrollX + getWidth() - headerWidth) + 1);
		int firstRow = indexAt(rowY, scrollY);
		int lastRow = Math.min(grid.rowList.size() - 1, indexAt(rowY, scrollY + getHeight() - headerHeight) + 1);
		canvas.save();
		// Everything up to the matching restore is clipped to the body, so cells scrolled under
		// the headers stay hidden until the headers paint over that strip.
		canvas.clipRect(headerWidth, headerHeight, getWidth(), getHeight());
		for (int row = firstRow; row <= lastRow; row++) {
			float top = headerHeight + rowY[row] - scrollY;
			float height = rowY[row + 1] - rowY[row];
			if (height <= 0)
				continue;
			int sheetRow = grid.rowList.get(row);
			for (int col = firstCol; col <= lastCol; col++) {
				float left = headerWidth + columnX[col] - scrollX;
				float width = columnX[col + 1] - columnX[col];
				if (width <= 0)
					continue;
				int sheetCol = grid.minColumn + col;
				boolean selected = sheetRow == selectedRow && sheetCol == selectedCol;
				rect.set(left, top, left + width, top + height);
				// 无背景色时按行交替填充白色与浅色。
				CellStyle cell = model == null ? null : model.styleAt(CellAddress.columnName(sheetCol) + sheetRow);
				int fill;
				if (selected)
					fill = Colors.HIGHLIGHT;
				else
					fill = cell != null && cell.fillColor != null ? cell.fillColor : (row % 2 == 0 ? Color.WHITE : 0xFFFBFCFA);
				paint.setColor(fill);
				canvas.drawRect(rect, paint);
				paint.setColor(Colors.GRID);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(host.dpToPx(1));
				canvas.drawRect(rect, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
		// Pass 2: text in visible cells
		for (int row = firstRow; row <= lastRow; row++) {
			float top = headerHeight + rowY[row] - scrollY;
			float height = rowY[row + 1] - rowY[row];
			if (height <= 0)
				continue;
			int sheetRow = grid.rowList.get(row);
			// 溢出起点：向左查找溢出源，滚动时溢出文字保持不变。
			int drawFrom = firstCol;
			if (model != null) {
				// Scans left from just outside the view to the nearest cell that holds text or
				// lies in a merge, and only that cell is considered. If its text reaches into the
				// first visible column, drawing starts there, so overflow that begins off-screen
				// is still painted.
				for (int c = firstCol - 1; c >= 0; c--) {
					int col = grid.minColumn + c;
					String src = CellAddress.columnName(col) + sheetRow;
					if (!model.nonBlankCells.contains(src) && model.findMergeAt(sheetRow, col) == null)
						continue;
					if (DocumentUtils.findAlignedColumn(grid, model, sheetRow, col, grid.maxColumn) >= grid.minColumn + firstCol)
						drawFrom = c;
					break;
				}
			}
			for (int col = drawFrom; col <= lastCol; col++) {
				if (columnX[col + 1] <= columnX[col])
					continue;
				int colIndex = grid.minColumn + col;
				float left = headerWidth + columnX[col] - scrollX;
				String ref = CellAddress.columnName(colIndex) + sheetRow;
				CellStyle style = model == null ? null : model.styleAt(ref);
				IndexedCell display = grid.getCell(sheetRow, colIndex);
				if (display == null)
					continue;
				String value = display.item.value;
				// The scan walks by code point, so a surrogate pair counts as one character and
				// any non-whitespace character makes the cell non-empty.
				boolean empty = true;
				int len = value.length(), i = 0;
				while (i < len) {
					int c = value.codePointAt(i);
					if (!Character.isWhitespace(c)) { empty = false; break; }
					i += Character.charCount(c);
				}
				if (empty) continue;
				if (model != null) {
					CellRange merge = model.findMergeAt(sheetRow, colIndex);
					// merge cell 留给 merge pass 画
					if (merge != null) continue;
				}
				// 非合并单元格：文字向右溢出到对齐列。
				int drawColIndex = DocumentUtils.findAlignedColumn(grid, model, sheetRow, colIndex, grid.maxColumn);
				// The plus one takes the right edge of the aligned column; this index assumes
				// findAlignedColumn returns a column within minColumn..maxColumn.
				float right = headerWidth + columnX[drawColIndex - grid.minColumn + 1] - scrollX;
				drawCellText(canvas, display.item.value, style, ref, left, top, right, top + height);
			}
		}
		// Pass 2: merged cell text and background
		if (model != null) {
			// Runs after the plain cells, so a merge's fill covers the grid lines and any
			// neighbour text that overflowed beneath it.
			for (CellRange merge : model.mergedRanges) {
				// Binary search requires rowList sorted ascending. A merge is skipped if either
				// end row is not displayed or its columns fall outside the offsets.
				int startRow = Collections.binarySearch(grid.rowList, merge.firstRow);
				int endRow = Collections.binarySearch(grid.rowList, merge.lastRow);
				if (startRow < 0 || endRow < 0)
					continue;
				int startCol = merge.firstColumn - grid.minColumn;
				int endCol = merge.lastColumn - grid.minColumn;
				if (startCol < 0 || endCol >= columnX.length - 1)
					continue;
				float left = headerWidth + columnX[startCol] - scrollX;
				float top = headerHeight + rowY[startRow] - scrollY;
				float right = headerWidth + columnX[endCol + 1] - scrollX;
				float bottom = headerHeight + rowY[endRow + 1] - scrollY;
				if (right < headerWidth || left > getWidth() || bottom < headerHeight || top > getHeight())
					continue;
				rect.set(left, top, right, bottom);
				int masterRow = merge.firstRow, masterCol = merge.firstColumn;
				String masterRef = CellAddress.columnName(masterCol) + masterRow;
				CellStyle masterStyle = model.styleAt(masterRef);
				boolean selected = selectedRow == masterRow && selectedCol == masterCol;
				paint.setStyle(Paint.Style.FILL);
				// Merged areas fall back to plain white instead of the row striping, and they take
				// the highlight when their top-left cell is selected.
				paint.setColor(selected ? Colors.HIGHLIGHT : masterStyle != null && masterStyle.fillColor != null ? masterStyle.fillColor : Color.WHITE);
				canvas.drawRect(rect, paint);
				paint.setColor(Colors.GRID);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(host.dpToPx(1));
				canvas.drawRect(rect, paint);
				paint.setStyle(Paint.Style.FILL);
				IndexedCell display = grid.getCell(masterRow, masterCol);
				if (display != null) {
					String value = display.item.value;
					boolean hasText = false;
					for (int i = 0, len = value.length(); i < len; i = i + Character.charCount(Character.codePointAt(value, i)))
						if ((hasText = !Character.isWhitespace(Character.codePointAt(value, i))))
							break;
					if (hasText)
						drawCellText(canvas, display.item.value, masterStyle, masterRef, left, top, right, bottom);
				}
			}
		}
		// Pass 3: borders on visible boundaries
		if (model != null) {
			for (int row = firstRow; row <= lastRow; row++) {
				int sheetRow = grid.rowList.get(row);
				for (int col = firstCol; col <= lastCol; col++) {
					int sheetCol = grid.minColumn + col;
					Border left = model.getBorder(sheetRow, "left", sheetCol);
					Border right = model.getBorder(sheetRow, "right", sheetCol);
					Border top = model.getBorder(sheetRow, "top", sheetCol);
					Border bottom = model.getBorder(sheetRow, "bottom", sheetCol);
					if (left == null && right == null && top == null && bottom == null)
						continue;
					float leftX = headerWidth + columnX[col] - scrollX;
					float rightX = headerWidth + columnX[col + 1] - scrollX;
					float topY = headerHeight + rowY[row] - scrollY;
					float bottomY = headerHeight + rowY[row + 1] - scrollY;
					// Each side is drawn with an offset direction pointing into the cell: +1 for
					// left and top, -1 for right and bottom. Edges shared by neighbours are drawn
					// once for each cell that reports a border there.
					drawBorder(canvas, left, leftX, topY, leftX, bottomY, 1, 0);
					drawBorder(canvas, right, rightX, topY, rightX, bottomY, -1, 0);
					drawBorder(canvas, top, leftX, topY, rightX, topY, 0, 1);
					drawBorder(canvas, bottom, leftX, bottomY, rightX, bottomY, 0, -1);
				}
			}
			// drawBorder leaves the paint stroked, so the fill style is restored here for the
			// image and text box passes.
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.FILL);
		}
		// Pass 4: embedded images
		if (model != null) {
			for (ImageItem img : model.images) {
				float left, top, right, bottom;
				int fromRow = Collections.binarySearch(grid.rowList, img.fromRow);
				if (fromRow < 0)
					continue;
				int fromCol = img.fromCol - grid.minColumn;
				if (fromCol < 0 || fromCol >= columnX.length - 1)
					continue;
				left = headerWidth + columnX[fromCol] - scrollX + emuToPx(img.fromXOffset);
				top = headerHeight + rowY[fromRow] - scrollY + emuToPx(img.fromYOffset);
				// 优先使用显式宽高。
				if (img.width > 0 && img.height > 0) {
					right = left + emuToPx(img.width);
					bottom = top + emuToPx(img.height);
				} else {
					// 否则按结束锚点计算
					int toCol = img.toCol - grid.minColumn + (img.toXOffset == 0 ? 1 : 0);
					int toRow = Collections.binarySearch(grid.rowList, img.toRow);
					if (toCol < 0 || toCol >= columnX.length || toRow < 0)
						continue;
					// When the end offset is zero, the edge is the far boundary of the anchor
					// cell. With toCol 3 and minColumn 1, the index is 3, and columnX[3] is the
					// right edge of sheet column 3; with a non-zero offset the edge is that
					// column's left boundary plus the offset.
					right = headerWidth + columnX[toCol] - scrollX + emuToPx(img.toXOffset);
					bottom = headerHeight + rowY[toRow + (img.toYOffset == 0 ? 1 : 0)] - scrollY + emuToPx(img.toYOffset);
				}
				if (right <= left || bottom <= top || right < headerWidth || left > getWidth() || bottom < headerHeight || top > getHeight())
					continue;
				// 位图缓存：命中复用，未命中则解码（边长超过 1024 时按 2 的倍数降采样）后放入。
				Bitmap bitmap = this.bitmapCache.get(img);
				if (bitmap == null) {
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(img.imageData, 0, img.imageData.length, bounds);
					if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
						continue;
					BitmapFactory.Options decode = new BitmapFactory.Options();
					decode.inSampleSize = 1;
					// The sample size doubles until both sides fit in 1024. A 3000×2000 image goes
					// 1 → 2 (1500 still too wide) → 4 (750×500) and decodes at a quarter size in
					// each direction.
					while (bounds.outWidth / decode.inSampleSize > 1024 || bounds.outHeight / decode.inSampleSize > 1024)
						decode.inSampleSize *= 2;
					bitmap = BitmapFactory.decodeByteArray(img.imageData, 0, img.imageData.length, decode);
					if (bitmap == null)
						continue;
					// Only successful decodes are cached, so undecodable data is decoded again on
					// each frame it is visible.
					this.bitmapCache.put(img, bitmap);
				}
				rect.set(left, top, right, bottom);
				// 按图片不透明度绘制
				paint.setFilterBitmap(true);
				paint.setAlpha(Math.round(img.opacity * 255));
				canvas.drawBitmap(bitmap, null, rect, paint);
				// Alpha is restored because the text box and header passes draw with the same
				// paint.
				paint.setAlpha(255);
			}
		}
		// Pass 5: text boxes — stroke rect + text overlay，单行溢出截断。
		if (model != null) {
			for (TextBoxItem tb : model.textBoxes) {
				int fromRow = Collections.binarySearch(grid.rowList, tb.fromRow);
				int toRow = Collections.binarySearch(grid.rowList, tb.toRow);
				int fromCol = tb.fromCol - grid.minColumn;
				int toCol = tb.toCol - grid.minColumn + (tb.toXOffset == 0 ? 1 : 0);
				int toRowAdj = toRow + (tb.toYOffset == 0 ? 1 : 0);
				// The end row index may shift past the last displayed row when its offset is zero,
				// so it is checked against rowY's length before any array access.
				if (fromRow < 0 || toRow < 0 || fromCol < 0 || fromCol >= columnX.length - 1 || toCol < 0 || toCol >= columnX.length || toRowAdj < 0 || toRowAdj >= rowY.length)
					continue;
				float left = headerWidth + columnX[fromCol] - scrollX + emuToPx(tb.fromXOffset);
				float top = headerHeight + rowY[fromRow] - scrollY + emuToPx(tb.fromYOffset);
				float right = headerWidth + columnX[toCol] - scrollX + emuToPx(tb.toXOffset);
				float bottom = headerHeight + rowY[toRowAdj] - scrollY + emuToPx(tb.toYOffset);
				if (right <= left || bottom <= top || right < headerWidth || left > getWidth() || bottom < headerHeight || top > getHeight())
					continue;
				// stroke rect
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(tb.strokeColor);
				paint.setStrokeWidth(Math.max(host.dpToPx(1), emuToPx(tb.strokeWidth)));
				canvas.drawRect(left, top, right, bottom, paint);
				paint.setStyle(Paint.Style.FILL);
				// text overlay (center 横纵)
				String text = tb.text;
				if (!text.isEmpty() && right - left > host.dpToPx(12) && bottom - top > host.dpToPx(12)) {
					paint.setColor(tb.textColor);
					paint.setTypeface(Typeface.DEFAULT);
					// The size is tb.fontSize divided by 75, passed through host.dpToPx and scaled
					// by zoom.
					paint.setTextSize(host.dpToPx(tb.fontSize / 75f) * zoom);
					float maxW = (right - left) - host.dpToPx(8);
					if (paint.measureText(text) > maxW) {
						// 末尾截断并加省略号
						int n = paint.breakText(text, true, Math.max(0, maxW - paint.measureText("…")), null);
						text = text.substring(0, n) + "…";
					}
					Paint.FontMetrics fm = paint.getFontMetrics();
					// Ascent is negative, so subtracting half of ascent plus descent places the
					// baseline where the glyphs sit centred on the box's midline.
					float ty = (top + bottom) / 2 - (fm.ascent + fm.descent) / 2;
					canvas.save();
					canvas.clipRect(left + host.dpToPx(3), top + host.dpToPx(3), right - host.dpToPx(3), bottom - host.dpToPx(3));
					canvas.drawText(text, (left + right - paint.measureText(text)) / 2, ty, paint);
					canvas.restore();
				}
			}
		}
		canvas.restore();
		// The header backgrounds are drawn after the body clip is removed, so they cover any cell
		// content scrolled under them, and the corner is covered twice.
		paint.setColor(Colors.HIGHLIGHT);
		canvas.drawRect(0, 0, getWidth(), headerHeight, paint);
		canvas.drawRect(0, 0, headerWidth, getHeight(), paint);
		paint.setColor(Colors.GRID);
		canvas.drawRect(headerWidth - host.dpToPx(1), 0, headerWidth, getHeight(), paint);
		canvas.drawRect(0, headerHeight - host.dpToPx(1), getWidth(), headerHeight, paint);
		paint.setColor(Colors.TEXT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(host.dpToPx(13) * zoom);
		canvas.save();
		canvas.clipRect(headerWidth, 0, getWidth(), headerHeight);
		for (int col = firstCol; col <= lastCol; col++) {
			float width = columnX[col + 1] - columnX[col];
			if (width <= 0)
				continue;
			float left = headerWidth + columnX[col] - scrollX;
			String name = CellAddress.columnName(grid.minColumn + col);
			canvas.drawText(name, left + host.dpToPx(10), headerHeight / 2f + host.dpToPx(5), paint);
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(0, headerHeight, headerWidth, getHeight());
		for (int row = firstRow; row <= lastRow; row++) {
			float top = headerHeight + rowY[row] - scrollY;
			float height = rowY[row + 1] - rowY[row];
			if (height <= 0)
				continue;
			// Labels show sheet row numbers from rowList, so rows left out of the display appear
			// as gaps in the numbering.
			canvas.drawText(String.valueOf(grid.rowList.get(row)), host.dpToPx(10), top + height / 2f + host.dpToPx(5), paint);
			paint.setColor(Colors.GRID);
			canvas.drawRect(0, top + height - host.dpToPx(1), headerWidth, top + height, paint);
			paint.setColor(Colors.TEXT);
		}
		canvas.restore();
	}

	/**
	 * Always reports the click as handled.
	 */
	@Override
	public final boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (grid == null)
			return false;
		// Every event goes to the scale detector first, so pinch zooming proceeds even while the
		// cases below ignore the movement.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			downTime = event.getEventTime();
			dragging = false;
			multiTouch = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (scaleDetector.isInProgress() || event.getPointerCount() > 1)
				return true;
			float dx = event.getX() - touchX;
			float dy = event.getY() - touchY;
			// touchX and touchY are updated on every move, so the 5dp threshold applies to the
			// distance since the last move event. Once dragging starts, every move scrolls, and
			// subtracting the delta makes the content follow the finger.
			if (dragging || Math.abs(dx) > host.dpToPx(5) || Math.abs(dy) > host.dpToPx(5)) {
				dragging = true;
				scrollX -= dx;
				scrollY -= dy;
				clampScroll();
				invalidate();
			}
			touchX = event.getX();
			touchY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			// A tap selects only when no drag or second pointer happened during the gesture and it
			// landed inside the body, not on a header.
			if (!dragging && !multiTouch && event.getX() >= headerWidth() && event.getY() >= headerHeight()) {
				// indexAt clamps, so a tap beyond the last column or row selects that last column
				// or row.
				int col = indexAt(columnX, event.getX() - headerWidth() + scrollX);
				int row = indexAt(rowY, event.getY() - headerHeight() + scrollY);
				if (row >= 0 && row < grid.rowList.size() && col >= 0 && grid.minColumn + col <= grid.maxColumn) {
					int clickedRow = grid.rowList.get(row);
					int clickedCol = grid.minColumn + col;
					// merge cell 内任意点击都 select master。
					CellRange merge = model == null ? null : model.findMergeAt(clickedRow, clickedCol);
					if (merge != null) {
						selectedRow = merge.firstRow;
						selectedCol = merge.firstColumn;
					} else {
						selectedRow = clickedRow;
						selectedCol = clickedCol;
					}
					updateSelectionLabel();
					invalidate();
					IndexedCell cell = grid.getCell(selectedRow, selectedCol);
					// A long press is recognised only at lift, by comparing the hold time with the
					// system long-press timeout, and opens the editor only for editable cells.
					if (cell != null && cell.item.editable && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout())
						((MainActivity) host.listener.file).editCell((DocumentModel) host.listener.text, cell.index, cell.item);
				}
			}
			// Called for every lift that reaches this case, so accessibility click handling sees
			// each gesture end.
			super.performClick();
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		// Setting dragging as well as multiTouch makes sure the final lift of a pinch is never
		// taken as a tap.
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			dragging = true;
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// When the pointer leaving is index 0, tracking moves to index 1, otherwise to index
			// 0. This resets the last position so the next move does not jump the scroll.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			touchX = event.getX(remaining);
			touchY = event.getY(remaining);
			return true;
		default:
			return true;
		}
	}

}
