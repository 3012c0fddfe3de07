package kr.co.dorlavo.munseo.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer.Page under Robolectric (see ShadowPdfRenderer).
 * The size is the crop box in points, turned by the page's rotation, as the platform gives it;
 * render draws the page through Apache PDFBox on top of what the bitmap holds.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer owner;
    int index;
    int width;
    int height;
    boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = this.owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        this.width = (int) (turned ? box.getHeight() : box.getWidth());
        this.height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return this.width;
    }

    @Implementation
    protected int getHeight() {
        return this.height;
    }

    /**
     * Without a transform the page is stretched over destClip (the whole bitmap when that is null),
     * as the platform does. Only ARGB_8888 bitmaps are taken.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        int w = destination.getWidth();
        int h = destination.getHeight();
        Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
        if (transform == null) {
            transform = new Matrix();
            transform.postScale(clip.width() / (float) this.width, clip.height() / (float) this.height);
            transform.postTranslate(clip.left, clip.top);
        }
        float[] m = new float[9];
        transform.getValues(m);

        // PDFBox clears the page area with the background colour first: a transparent layer keeps
        // the bitmap's own content under the page, as on the platform.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        try {
            g.setBackground(new Color(0, 0, 0, 0));
            g.clipRect(clip.left, clip.top, clip.width(), clip.height());
            g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                    m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            this.owner.pages.renderPageToGraphics(this.index, g, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }

        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        doClose();
    }

    /** Also what the platform's finalize() calls. */
    @Implementation
    protected void doClose() {
        this.closed = true;
    }

    void throwIfClosed() {
        if (this.closed || this.owner.document == null) {
            throw new IllegalStateException("Already closed");
        }
    }
}
