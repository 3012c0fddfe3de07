package app.document;

import java.util.List;

/**
 * A paragraph's location: the section index, the paragraph index in that section, and the table
 * path, one {control index, row, paragraph} step per table level.
 */
public final class ParagraphLocation {
    public final int sectionIndex;
    public final int paragraphIndex;
    public final List<int[]> path;

    public ParagraphLocation(int sectionIndex, int paragraphIndex, List<int[]> path) {
        this.sectionIndex = sectionIndex;
        this.paragraphIndex = paragraphIndex;
        this.path = path;
    }
}
