package app.pdfview;

/**
 * A PSD composite decoded to ARGB pixels: width and height are the preview's size, which is the
 * source's size divided by the sampling step.
 */
public record PsdImage(int width, int height, int sourceWidth, int sourceHeight, int[] pixels) {
}
