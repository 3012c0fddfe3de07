/*
 * Holds one sheet's cells and the extent of rows and columns to display. Callers fill cellMap and
 * may seed rowSet and the column bounds, then call buildRowList to turn the row set into rowList,
 * the ordered rows to lay out. getCell looks cells up with the same packed row/column key that the
 * builder uses.
 */
package app.pdfview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Cells keyed by row and column. minColumn and maxColumn track columns; rowSet and rowList track
 * rows.
 */
public final class SheetModel {
    public final String name;
    public final HashMap<Long, IndexedCell> cellMap = new HashMap<>();
    public final TreeSet<Integer> rowSet = new TreeSet<>();
    public int minColumn = Integer.MAX_VALUE;
    public int maxColumn = -1;
    /**
     * Set by CellAddress when the page-info bounds would exceed its row or column limits.
     */
    public boolean overflow;
    public ArrayList<Integer> rowList;

    public SheetModel(String name) {
        this.name = name;
    }

    /**
     * When rowSet is empty, the rows and column bounds come from every stored key; when there are
     * no cells at all, the sheet becomes row 1, column 0.
     */
    public final void buildRowList() {
        TreeSet<Integer> indices = rowSet;
        if (indices.isEmpty()) {
            // Keys hold the row in the high 32 bits and the column in the low 32 bits.
            for (long encoded : cellMap.keySet()) {
                // The cast to int keeps only the low 32 bits, which is the column.
                indices.add((int) (encoded >> 32));
                minColumn = Math.min(minColumn, (int) encoded);
                maxColumn = Math.max(maxColumn, (int) encoded);
            }
        }
        if (indices.isEmpty()) {
            indices.add(1);
            minColumn = 0;
            maxColumn = 0;
        }
        int lowerIndex = indices.first();
        int upperIndex = indices.last();
        rowList = new ArrayList<>();
        // A span of at most 5000 rows lists every row between the ends, so {2, 9} gives 2 through
        // 9. A wider span lists only the rows in the set.
        if (upperIndex - lowerIndex <= 5000) {
            for (int index = lowerIndex; index <= upperIndex; index++) {
                rowList.add(index);
            }
        } else {
            rowList.addAll(indices);
        }
    }

    /**
     * Returns null when no cell is stored at that position.
     */
    public final IndexedCell getCell(int row, int columnNumber) {
        long key = (long) row << 32 | ((long) columnNumber & 4294967295L);
        return cellMap.get(key);
    }
}
