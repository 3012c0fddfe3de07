package encryption;

/**
 * One side of a cell border: the style name ("thin", "dashDot", "double", ...) and an opaque ARGB
 * colour, or null for the automatic colour.
 */
public final class Border {
    public final String style;
    public final Integer color;

    public Border(String style, Integer color) {
        this.style = style;
        this.color = color;
    }
}
