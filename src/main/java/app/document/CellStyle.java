package app.document;

import encryption.Border;

/**
 * The look of a cell as both spreadsheet readers build it. Colours are opaque ARGB or null,
 * horizontal and verticalAlignment are lower-case names ("" or "general" when unset), sizes are in
 * points.
 */
public final class CellStyle {
    public final Integer fillColor;
    public final Integer fontColor;
    public final Border leftBorder;
    public final Border rightBorder;
    public final Border topBorder;
    public final Border bottomBorder;
    public final boolean bold;
    public final String horizontal;
    public final int formatId;
    public final String formatCode;
    public String fontName = "";
    public float fontSize = 11f;
    /** The workbook's normal font, which sets the width of one indent level. */
    public String defaultFontName = "";
    public float defaultFontSize = 11f;
    public boolean italic;
    public boolean underline;
    public boolean strikethrough;
    public boolean wrapText;
    public boolean shrinkToFit;
    public int indent;
    public int rotation;
    public boolean hidden;
    public String verticalAlignment = "bottom";

    public CellStyle(Integer fillColor, Integer fontColor, Border leftBorder, Border rightBorder, Border topBorder,
            Border bottomBorder, boolean bold, String horizontal, int formatId, String formatCode) {
        this.fillColor = fillColor;
        this.fontColor = fontColor;
        this.leftBorder = leftBorder;
        this.rightBorder = rightBorder;
        this.topBorder = topBorder;
        this.bottomBorder = bottomBorder;
        this.bold = bold;
        this.horizontal = horizontal == null ? "" : horizontal;
        this.formatId = formatId;
        this.formatCode = formatCode;
    }
}
