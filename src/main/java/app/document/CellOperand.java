package app.document;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * A conditional-format operand: a number, or a cell reference with an optional added number such
 * as "$B$2" or "C3+1". A relative reference moves with the cell, counted from the first cell of
 * the rule's range, as Excel applies it.
 */
public final class CellOperand {
    /** The number of a constant operand; null for a reference. */
    public final Double constant;
    public final int row;
    public final int column;
    public final boolean absoluteRow;
    public final boolean absoluteColumn;
    public final double offset;
    public final CellRange origin;

    public CellOperand(Double constant, int row, int column, boolean absoluteRow, boolean absoluteColumn, double offset, CellRange origin) {
        this.constant = constant;
        this.row = row;
        this.column = column;
        this.absoluteRow = absoluteRow;
        this.absoluteColumn = absoluteColumn;
        this.offset = offset;
        this.origin = origin;
    }

    /** Returns null for text that is neither a finite number nor a reference. */
    public static CellOperand parse(String text, CellRange origin) {
        try {
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? new CellOperand(value, 0, 0, true, true, 0, origin) : null;
        } catch (NumberFormatException ignored) {
        }
        Matcher m = SheetReader.ABS_REF_PATTERN.matcher(text);
        if (!m.matches()) return null;
        int row;
        try {
            row = Integer.parseInt(m.group(4));
        } catch (NumberFormatException ignored) {
            return null;
        }
        int column = SheetReader.columnIndex(m.group(2));
        if (row > 1048576 || column > 16383) return null;
        double offset = m.group(5) == null ? 0 : Double.parseDouble(m.group(6)) * ("-".equals(m.group(5)) ? -1 : 1);
        return new CellOperand(null, row, column, !m.group(3).isEmpty(), !m.group(1).isEmpty(), offset, origin);
    }

    /** The address this operand reads for the cell at row, column; null for a constant or off the sheet. */
    public String referencedCell(int row, int column) {
        if (constant != null) return null;
        int r = absoluteRow ? this.row : this.row + row - origin.firstRow;
        int c = absoluteColumn ? this.column : this.column + column - origin.firstColumn;
        if (r < 1 || r > 1048576 || c < 0 || c > 16383) return null;
        return SheetReader.toColumnLetters(c) + r;
    }

    /** The operand's value for the cell at row, column, or null when the cell read holds no number. */
    public Double evaluate(int row, int column, Map<String, Double> values) {
        if (constant != null) return constant;
        String ref = referencedCell(row, column);
        Double value = ref == null ? null : values.get(ref);
        return value == null ? null : value + offset;
    }
}
