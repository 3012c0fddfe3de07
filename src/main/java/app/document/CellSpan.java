package app.document;

/**
 * Nothing here checks that firstColumn is at most lastColumn.
 */
public final class CellSpan {
    public final CellKey formula;
    public final int firstColumn;
    public final int lastColumn;

    public CellSpan(CellKey formula, int firstColumn, int lastColumn) {
        this.formula = formula;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }
}
