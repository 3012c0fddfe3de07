package kr.co.dorlavo.munseo.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, whose native PDF renderer is
 * absent. A Robolectric shadow: it reads the whole file behind the descriptor and hands parsing
 * and drawing to Apache PDFBox (pages: ShadowPdfRendererPage). Like the platform class it owns
 * the descriptor once constructed and closes it in close().
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    PdfRenderer real;
    ParcelFileDescriptor input;
    PDDocument document;
    PDFRenderer pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read from the start, whatever the descriptor's position. The stream stays open: closing
        // it would close the descriptor.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, bytes.position()) < 0) {
                break;
            }
        }
        try {
            this.document = Loader.loadPDF(bytes.array());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("password required or incorrect password", e);
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        this.pages = new PDFRenderer(this.document);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return this.document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (index < 0 || index >= this.document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, this.real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        doClose();
    }

    /** Also what the platform's finalize() calls. */
    @Implementation
    protected void doClose() {
        if (this.document == null) {
            return;
        }
        try {
            this.document.close();
            this.input.close();
        } catch (IOException ignored) {
            // the platform ignores a failing close as well
        }
        this.document = null;
    }

    void throwIfClosed() {
        if (this.document == null) {
            throw new IllegalStateException("Already closed");
        }
    }
}
