package app.pdfview;

/**
 * Pairs a cell with its position in the list it came from.
 */
public final class IndexedCell {
    public final int index;
    public final app.document.Cell2 item;

    public IndexedCell(int index, app.document.Cell2 item) {
        this.index = index;
        this.item = item;
    }
}
