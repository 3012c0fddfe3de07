/*
 * Holds one text box's placement and styling as immutable public fields, with no methods beyond
 * the constructor, which stores its thirteen arguments as given without checking order, ranges or
 * null text.
 */
package app.document;

/**
 * An outlined rectangle with centred text, anchored like ImageItem. strokeWidth is in EMU, fontSize
 * in hundredths of a point, the colours opaque ARGB.
 */
public final class TextBoxItem {
    public final int fromRow;
    public final int fromCol;
    public final int toRow;
    public final int toCol;
    public final long fromXOffset;
    public final long fromYOffset;
    public final long toXOffset;
    public final long toYOffset;
    public final int strokeColor;
    public final long strokeWidth;
    public final String text;
    public final int fontSize;
    public final int textColor;

    /**
     * Arguments follow the field order: four cell indices, then four offsets, then stroke, text
     * and font; callers passing them by position must keep that sequence.
     */
    public TextBoxItem(int fromRow, int fromCol, int toRow, int toCol, long fromXOffset, long fromYOffset, long toXOffset,
            long toYOffset, int strokeColor, long strokeWidth, String text, int fontSize, int textColor) {
        this.fromRow = fromRow;
        this.fromCol = fromCol;
        this.toRow = toRow;
        this.toCol = toCol;
        this.fromXOffset = fromXOffset;
        this.fromYOffset = fromYOffset;
        this.toXOffset = toXOffset;
        this.toYOffset = toYOffset;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.text = text;
        this.fontSize = fontSize;
        this.textColor = textColor;
    }
}
