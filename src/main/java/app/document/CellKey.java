package app.document;

import java.util.List;

/**
 * A paragraph's location: row is the section index, column the paragraph index in that section,
 * and diffs the table path, one {control index, row, paragraph} step per table level.
 */
public final class CellKey {
    public final int row;
    public final int column;
    public final List<int[]> diffs;

    public CellKey(int row, int column, List<int[]> diffs) {
        this.row = row;
        this.column = column;
        this.diffs = diffs;
    }
}
