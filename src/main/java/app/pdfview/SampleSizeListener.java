/*
 * Sets the decode sample size so the longer side fits within 4096 pixels. For example, a
 * 5000-pixel side gives (5000 + 4095) / 4096 = 2, and 4096 gives 1.
 */
package app.pdfview;

import android.graphics.ImageDecoder;

public final class SampleSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    /**
     * A zero-size header gives 4095 / 4096 = 0, which max lifts to 1.
     */
    @Override
    public final void onHeaderDecoded(
            ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        // Keeps the longer side at or below 4096 pixels.
        decoder.setTargetSampleSize(Math.max(1,
                (Math.max(info.getSize().getWidth(), info.getSize().getHeight()) + 4095) / 4096));
    }
}
