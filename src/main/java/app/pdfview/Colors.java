package app.pdfview;

/**
 * The app's colours as ARGB ints. The accent is the green whose dark shade fills the page bar
 * (0xEE19342D); the light fills are tints of it.
 */
public final class Colors {
    public static final int textPrimary = 0xFF1B1F1E;
    public static final int textSecondary = 0xFF5E6A65;
    public static final int accent = 0xFF1F6B55;
    public static final int stroke = 0xFFDCE3E0;
    public static final int background = 0xFFF1F4F2;
    public static final int highlight = 0xFFE2ECE7;
    public static final int text = 0xFF222826;
    public static final int surface = 0xFFF7F9F8;
    public static final int labelText = 0xFF5E6A65;
    public static final int buttonText = 0xFF1F6B55;
    public static final int buttonFill = 0xFFE2ECE7;
    public static final int ripple = 0x331F6B55;
    // Sheet grid lines, and the fill of the sheet headers and the selected cell.
    public static final int GRID = 0xFFD3DBD7;
    public static final int HIGHLIGHT = 0xFFE2ECE7;
    // Text of the sheet's row and column headers.
    public static final int TEXT = 0xFF222826;

    private Colors() {
    }
}
