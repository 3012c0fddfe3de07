/*
 * Turns a flat list of document cells into per-sheet grids. A cell whose reference starts with the
 * sheet marker opens a new SheetModel. Later cells with A1-style references go into that sheet's
 * cellMap under a packed row/column key, and only non-blank ones widen its row set and column
 * bounds. Cells that come before any marker, or whose references do not match, are skipped. Each
 * sheet's row list is built at the end. applyPageInfo can later widen the bounds with merged
 * ranges, images, text boxes and a used range of styled cells, and then it rebuilds the row lists.
 */
package app.pdfview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.document.CellRange;
import app.document.CellStyle;
import app.document.ImageItem;
import app.document.Sheet;
import app.document.SheetReader;
import app.document.TextBoxItem;

public final class CellAddress {
    /**
     * Upper-case column letters followed by a row with no leading zero: "AB12" matches, while "A0"
     * and "a1" do not.
     */
    public static final Pattern CELL_PATTERN = Pattern.compile("^([A-Z]+)([1-9][0-9]*)$");
    public final List<SheetModel> sheets;

    public CellAddress(List<app.document.DocumentCell> cells) {
        ArrayList<SheetModel> sheetList = new ArrayList<>();
        SheetModel current = null;
        for (int index = 0; index < cells.size(); index++) {
            app.document.DocumentCell cell = cells.get(index);
            // substring(5) removes exactly the five-character marker, so the rest of the reference
            // becomes the sheet name.
            if (cell.reference.startsWith("시트 · ")) {
                current = new SheetModel(cell.reference.substring(5));
                sheetList.add(current);
            } else if (current != null) {
                Matcher matcher = CELL_PATTERN.matcher(cell.reference);
                if (matcher.matches()) {
                    String columnName = matcher.group(1);
                    int columnNumber = 0;
                    for (int position = 0; position < columnName.length(); position++) {
                        // Bijective base 26 with A=1: "AB" gives 1, then 1*26+2 = 28, which the
                        // decrement below turns into the zero-based column 27.
                        columnNumber = columnNumber * 26 + columnName.charAt(position) - 64;
                    }
                    columnNumber--;
                    int rowIndex;
                    // The pattern allows any number of digits, so a row above Integer.MAX_VALUE
                    // throws here and that cell is dropped.
                    try {
                        rowIndex = Integer.parseInt(matcher.group(2));
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    // index records the cell's position in the original list, and that position
                    // survives the regrouping into sheets.
                    IndexedCell wrapped = new IndexedCell(index, cell);
                    // Row in the high 32 bits, column masked into the low 32 bits, the same
                    // encoding SheetModel.getCell uses. A repeated reference overwrites the
                    // earlier cell.
                    long key = (long) rowIndex << 32 | ((long) columnNumber & 4294967295L);
                    current.cellMap.put(key, wrapped);
                    // Scans code points for a non-whitespace character. Empty or whitespace-only
                    // cells stay in cellMap but do not extend the rows or columns.
                    boolean hasContent = false;
                    String value = cell.value;
                    int valueLength = value.length();
                    int position = 0;
                    while (position < valueLength) {
                        int ch = value.codePointAt(position);
                        if (!Character.isWhitespace(ch)) {
                            hasContent = true;
                            break;
                        }
                        position += Character.charCount(ch);
                    }
                    if (hasContent) {
                        current.rowSet.add(rowIndex);
                        current.minColumn = Math.min(current.minColumn, columnNumber);
                        current.maxColumn = Math.max(current.maxColumn, columnNumber);
                    }
                }
            }
        }
        // A sheet with no non-blank cell gets its rows from all stored keys, or falls back to row
        // 1, inside buildRowList.
        for (SheetModel sheet : sheetList) sheet.buildRowList();
        // Only the list is unmodifiable; applyPageInfo still mutates the SheetModel objects it
        // holds.
        sheets = Collections.unmodifiableList(sheetList);
    }

    /**
     * Inverse of the parsing above, taking a zero-based column: 27 makes value 28, which gives
     * 'B'; then (28-1)/26 = 1 gives 'A', so the result is "AB".
     */
    public static String columnName(int number) {
        StringBuilder builder = new StringBuilder();
        for (int value = number + 1; value > 0; value = (value - 1) / 26) {
            int character = 65 + (value - 1) % 26;
            builder.insert(0, (char) character);
        }
        return builder.toString();
    }

    /**
     * Sheets are paired with pageInfo by index. A null pageInfo changes nothing, and a missing
     * Sheet leaves that model and its row list as they were.
     */
    public final void applyPageInfo(SheetReader pageInfo) {
        if (pageInfo == null) return;
        for (int sheetIndex = 0; sheetIndex < sheets.size(); sheetIndex++) {
            SheetModel model = sheets.get(sheetIndex);
            Sheet sheet = pageInfo.getSheet(sheetIndex);
            if (sheet != null) {
                for (CellRange range : sheet.mergedRanges) {
                    // Only the first and last rows are added; buildRowList fills the rows between
                    // when the span allows.
                    model.rowSet.add(range.firstRow);
                    model.rowSet.add(range.lastRow);
                    model.minColumn = Math.min(model.minColumn, range.firstColumn);
                    model.maxColumn = Math.max(model.maxColumn, range.lastColumn);
                }
                // Images and text boxes likewise add only their anchor rows and their outer
                // columns.
                for (ImageItem image : sheet.images) {
                    model.rowSet.add(image.fromRow);
                    model.rowSet.add(image.toRow);
                    model.minColumn = Math.min(model.minColumn, image.fromCol);
                    model.maxColumn = Math.max(model.maxColumn, image.toCol);
                }
                for (TextBoxItem box : sheet.textBoxes) {
                    model.rowSet.add(box.fromRow);
                    model.rowSet.add(box.toRow);
                    model.minColumn = Math.min(model.minColumn, box.fromCol);
                    model.maxColumn = Math.max(model.maxColumn, box.toCol);
                }
                CellRange bounds;
                if (sheet.usedRangeComputed) {
                    bounds = sheet.usedRange;
                } else {
                    // Bounds of visibly styled cells outside hidden rows and columns, computed once per sheet.
                    int firstRow = Integer.MAX_VALUE;
                    int lastColumn = -1;
                    int lastRow = 0;
                    int firstColumn = Integer.MAX_VALUE;
                    for (Map.Entry<String, CellStyle> entry : sheet.cellStyles.entrySet()) {
                        CellStyle style = entry.getValue();
                        Integer fill = style.fillColor;
                        // && binds tighter than ||, so a cell counts when its fill ignores alpha
                        // and is not white, or when it has any border. A 0xFFFFFFFF fill with no
                        // border is ignored.
                        if (fill != null && (fill & 0xffffff) != 0xffffff || style.leftBorder != null
                                || style.rightBorder != null || style.topBorder != null || style.bottomBorder != null) {
                            // The style key is parsed as a one-cell range such as "B3:B3" to get
                            // its row and column.
                            CellRange cellRange = SheetReader.parseRange(entry.getKey() + ":" + entry.getKey());
                            if (cellRange != null
                                    && !sheet.hiddenRows.contains(cellRange.firstRow)
                                    && !sheet.hiddenColumns.contains(cellRange.firstColumn)) {
                                firstRow = Math.min(firstRow, cellRange.firstRow);
                                lastRow = Math.max(lastRow, cellRange.lastRow);
                                firstColumn = Math.min(firstColumn, cellRange.firstColumn);
                                lastColumn = Math.max(lastColumn, cellRange.lastColumn);
                            }
                        }
                    }
                    // lastRow starts at 0, so with no qualifying cell usedRange stays unset. The
                    // computed flag is still set, so the scan is not repeated.
                    if (lastRow > 0) {
                        sheet.usedRange = new CellRange(firstRow, lastRow, firstColumn, lastColumn);
                    }
                    sheet.usedRangeComputed = true;
                    bounds = sheet.usedRange;
                }
                if (bounds != null) {
                    int startIndex = bounds.firstRow;
                    int endIndex = bounds.lastRow;
                    int startColumn = bounds.firstColumn;
                    int endColumn = bounds.lastColumn;
                    // rowSet is non-empty here because the constructor already ran buildRowList
                    // on every sheet.
                    if (startIndex < model.rowSet.first()
                            || endIndex > model.rowSet.last()
                            || startColumn < model.minColumn
                            || endColumn > model.maxColumn) {
                        int mergedStart = Math.min(model.rowSet.first(), startIndex);
                        int mergedEnd = Math.max(model.rowSet.last(), endIndex);
                        int mergedStartColumn = Math.min(model.minColumn, startColumn);
                        int mergedEndColumn = Math.max(model.maxColumn, endColumn);
                        // When the union spans more than 5000 rows or 512 columns (for example
                        // rows 1 to 6000), the sheet is flagged as overflowing and its bounds are
                        // left unchanged.
                        if (mergedEnd - mergedStart > 5000
                                || mergedEndColumn - mergedStartColumn > 512) {
                            model.overflow = true;
                        } else {
                            // Only the two end rows are added; buildRowList fills the rows between
                            // them.
                            model.rowSet.add(mergedStart);
                            model.rowSet.add(mergedEnd);
                            model.minColumn = mergedStartColumn;
                            model.maxColumn = mergedEndColumn;
                        }
                    }
                }
                // Rebuilt on every call, even when nothing above changed the sheet.
                model.buildRowList();
            }
        }
    }
}
