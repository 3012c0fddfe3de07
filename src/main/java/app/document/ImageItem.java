package app.document;

/**
 * A picture anchored on a sheet. Rows are one-based, columns zero-based, offsets and sizes in EMU
 * (9525 to a pixel). A picture with a width and height (one-cell anchor) takes its size from them,
 * otherwise it ends at the to-cell: with a zero to-offset at that cell's far edge.
 */
public final class ImageItem {
    public final int fromRow;
    public final int fromCol;
    public final int toRow;
    public final int toCol;
    public final long fromXOffset;
    public final long fromYOffset;
    public final long toXOffset;
    public final long toYOffset;
    public final long width;
    public final long height;
    public final byte[] imageData;
    public float opacity = 1f;

    public ImageItem(int fromRow, int fromCol, int toRow, int toCol, long fromXOffset, long fromYOffset,
            long toXOffset, long toYOffset, long width, long height, byte[] imageData) {
        this.fromRow = fromRow;
        this.fromCol = fromCol;
        this.toRow = toRow;
        this.toCol = toCol;
        this.fromXOffset = fromXOffset;
        this.fromYOffset = fromYOffset;
        this.toXOffset = toXOffset;
        this.toYOffset = toYOffset;
        this.width = width;
        this.height = height;
        this.imageData = imageData;
    }
}
