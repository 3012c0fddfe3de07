/*
 * Pairs a document cell with its index in the flat source list.
 */
package app.pdfview;

public final class IndexedCell {
    public final int index;
    public final app.document.DocumentCell item;

    public IndexedCell(int index, app.document.DocumentCell item) {
        this.index = index;
        this.item = item;
    }
}
