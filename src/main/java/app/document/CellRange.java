package app.document;

/** A block of cells. Rows are one-based and columns zero-based, both ends inclusive. */
public final class CellRange {
    public final int firstRow;
    public final int lastRow;
    public final int firstColumn;
    public final int lastColumn;

    public CellRange(int firstRow, int lastRow, int firstColumn, int lastColumn) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    public boolean contains(int row, int column) {
        return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
    }
}
