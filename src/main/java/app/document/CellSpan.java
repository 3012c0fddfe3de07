package app.document;

/**
 * Nothing here checks that firstColumn is at most lastColumn.
 */
public record CellSpan(CellKey formula, int firstColumn, int lastColumn) {
}
