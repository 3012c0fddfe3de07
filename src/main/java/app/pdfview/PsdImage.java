package app.pdfview;

/**
 * A PSD composite decoded to ARGB pixels at the preview's size, which is the source's size divided
 * by the sampling step.
 */
public record PsdImage(int width, int height, int[] pixels) {
}
