/*
 * Bundles spread, width, height, text scale and per-item widths into one record value.
 */
package app.pdfview;

public record LayoutKey(int spread, int width, int height, int textScale, int[] widths) {
}
