package app.document;

import java.util.List;

/**
 * Record equality includes the diffs list, so keys at the same position with different diffs are
 * unequal.
 */
public record CellKey(int row, int column, List<WorkbookXmlWriter.Diff> diffs) {
}
