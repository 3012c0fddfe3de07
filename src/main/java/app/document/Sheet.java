package app.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import encryption.Border;

/**
 * The layout of one worksheet, as XlsSpreadsheet and XlsxDocument read it and the sheet view and
 * the print layout draw it. Rows are one-based and columns zero-based; cells are named by their
 * A1 reference. Margins are pixels at 96 dpi, widths characters and heights points.
 */
public final class Sheet {
    public boolean landscape;
    public boolean overThenDown;
    public boolean fitToPage;
    /** Fit to page with one page across and one down. */
    public boolean fitToSize;
    public boolean horizontallyCentered;
    public boolean verticallyCentered;
    public double marginLeft = 67.2;
    public double marginRight = 67.2;
    public double marginTop = 72;
    public double marginBottom = 72;
    public float defaultColWidth = 9.140625f;
    public float defaultRowHeight = 15f;
    public final HashMap<Integer, Float> columnWidths = new HashMap<>();
    public final HashMap<Integer, Float> rowHeights = new HashMap<>();
    public final HashSet<Integer> hiddenColumns = new HashSet<>();
    public final HashSet<Integer> hiddenRows = new HashSet<>();
    public final HashMap<String, CellStyle> cellStyles = new HashMap<>();
    public final HashSet<String> textCells = new HashSet<>();
    public final HashSet<String> numericCells = new HashSet<>();
    public final HashSet<String> nonBlankCells = new HashSet<>();
    public final ArrayList<CellRange> mergedRanges = new ArrayList<>();
    /** Manual page breaks: a row break is the one-based row that starts a page, a column break the column. */
    public final TreeSet<Integer> rowBreaks = new TreeSet<>();
    public final TreeSet<Integer> columnBreaks = new TreeSet<>();
    public boolean pageBreaksIncomplete;
    public List<CellRange> printArea = Collections.emptyList();
    public boolean printAreaInvalid;
    public CellRange repeatRows;
    public CellRange repeatColumns;
    public boolean printTitlesInvalid;
    public final ArrayList<ImageItem> images = new ArrayList<>();
    public final ArrayList<TextBoxItem> textBoxes = new ArrayList<>();
    /** Bounds of the visibly styled cells, worked out once by the viewer. */
    public CellRange usedRange;
    public boolean usedRangeComputed;

    /** In pixels: seven to a character, as for the default font. Hidden columns are 0. */
    public float columnWidth(int column) {
        if (hiddenColumns.contains(column)) return 0f;
        Float width = columnWidths.get(column);
        return (float) Math.floor((width == null ? defaultColWidth : width) * 7f + 0.5f);
    }

    /** In pixels, 4/3 of the height in points. Hidden rows are 0. */
    public float rowHeight(int row) {
        if (hiddenRows.contains(row)) return 0f;
        Float height = rowHeights.get(row);
        return (height == null ? defaultRowHeight : height) * 4f / 3f;
    }

    public CellStyle styleAt(String ref) {
        return cellStyles.get(ref);
    }

    /** The merged range covering the cell, or null. */
    public CellRange findMergeAt(int row, int column) {
        for (CellRange range : mergedRanges) {
            if (range.contains(row, column)) return range;
        }
        return null;
    }

    /** The cell's own border on side "left", "right", "top" or "bottom", or null. */
    public Border getBorder(int row, String side, int column) {
        CellStyle style = styleAt(SheetReader.toColumnLetters(column) + row);
        if (style == null) return null;
        switch (side) {
            case "left": return style.leftBorder;
            case "right": return style.rightBorder;
            case "top": return style.topBorder;
            default: return style.bottomBorder;
        }
    }

    /**
     * The horizontal alignment the cell shows, as "left", "center", "right" or "justify". General
     * alignment puts numbers right and text left; for a cell of unknown kind the shown text decides.
     */
    public String resolveAlignment(String ref, String text) {
        CellStyle style = styleAt(ref);
        switch (style == null ? "" : style.horizontal) {
            case "center": case "centerContinuous": case "center_selection":
                return "center";
            case "right":
                return "right";
            case "justify": case "distributed":
                return "justify";
            case "left": case "fill":
                return "left";
            default:
                if (numericCells.contains(ref)) return "right";
                if (textCells.contains(ref)) return "left";
                return text.matches("[-+₩$€]?\\s*[0-9,]+(?:\\.[0-9]+)?%?") ? "right" : "left";
        }
    }

    /** Records an edited cell: now text, or blank when isText is false. */
    public void updateCell(String ref, boolean isText) {
        textCells.remove(ref);
        numericCells.remove(ref);
        nonBlankCells.remove(ref);
        if (isText) {
            textCells.add(ref);
            nonBlankCells.add(ref);
        }
    }

    /**
     * Runs once the sheet is read: orders the merges by their first cell and drops single-cell
     * merges and those overlapping an earlier one, so each cell has at most one merge.
     */
    public static void normalize(Sheet sheet) {
        ArrayList<CellRange> merges = new ArrayList<>(sheet.mergedRanges);
        merges.sort((a, b) -> a.firstRow != b.firstRow ? Integer.compare(a.firstRow, b.firstRow) : Integer.compare(a.firstColumn, b.firstColumn));
        sheet.mergedRanges.clear();
        for (CellRange range : merges) {
            if (range.firstRow == range.lastRow && range.firstColumn == range.lastColumn) continue;
            boolean overlaps = false;
            for (CellRange kept : sheet.mergedRanges) {
                if (range.firstRow <= kept.lastRow && kept.firstRow <= range.lastRow
                        && range.firstColumn <= kept.lastColumn && kept.firstColumn <= range.lastColumn) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) sheet.mergedRanges.add(range);
        }
    }
}
