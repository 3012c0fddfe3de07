package kr.co.dorlavo.munseo.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfDocument under Robolectric, whose native PDF writer is
 * absent. A Robolectric shadow of startPage and the native methods: each page's Canvas records
 * drawText, drawLine and drawColor (what app.pdfview.PdfExporter draws), and writeTo turns each
 * page into a real PDF page of the PageInfo's size in points through Apache PDFBox, text as
 * extractable text. The platform's checks (closed document, unfinished or wrong page) stay the
 * real class's own. Text uses NanumGothic (Debian package fonts-nanum, which covers Hangul) when
 * the machine has it, else Helvetica, with what it cannot show written as '?'.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    static final String FONT = "/usr/share/fonts/truetype/nanum/NanumGothic.ttf";
    static final String BOLD_FONT = "/usr/share/fonts/truetype/nanum/NanumGothicBold.ttf";

    /** One recorded drawing call. */
    interface Op { void draw(PDPageContentStream out) throws IOException; }

    @RealObject
    PdfDocument real;
    final List<Recorder> pages = new ArrayList<>();
    PDDocument pdf;
    PDFont[] fonts;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        ReflectionHelpers.callInstanceMethod(this.real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(this.real, "throwIfCurrentPageNotFinished");
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        // Listed now: the real writeTo and close refuse while a page is unfinished.
        Recorder canvas = new Recorder(pageInfo.getPageWidth(), pageInfo.getPageHeight());
        this.pages.add(canvas);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        ReflectionHelpers.setField(this.real, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            this.pdf = pdf;
            this.fonts = new PDFont[2];
            for (Recorder page : this.pages) {
                PDPage target = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(target);
                try (PDPageContentStream stream = new PDPageContentStream(pdf, target)) {
                    for (Op op : page.ops) {
                        op.draw(stream);
                    }
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        this.pages.clear();
    }

    PDFont font(boolean bold) throws IOException {
        int i = bold ? 1 : 0;
        if (this.fonts[i] == null) {
            File file = new File(bold && new File(BOLD_FONT).isFile() ? BOLD_FONT : FONT);
            this.fonts[i] = file.isFile() ? PDType0Font.load(this.pdf, file)
                    : new PDType1Font(bold ? Standard14Fonts.FontName.HELVETICA_BOLD : Standard14Fonts.FontName.HELVETICA);
        }
        return this.fonts[i];
    }

    /** The text with each code point the font has no glyph for turned into '?'. */
    static String printable(PDFont font, String text) {
        StringBuilder out = new StringBuilder();
        for (int point : text.codePoints().toArray()) {
            String one = Character.toString(point);
            try {
                font.encode(one);
                out.append(one);
            } catch (IllegalArgumentException | IOException e) {
                out.append('?');
            }
        }
        return out.toString();
    }

    /** The paint's colour for fill and stroke, without its alpha. */
    static void colour(PDPageContentStream out, int color) throws IOException {
        java.awt.Color rgb = new java.awt.Color(color & 0xFFFFFF);
        out.setNonStrokingColor(rgb);
        out.setStrokingColor(rgb);
    }

    /** The page's Canvas: records what is drawn, turning Android's y (down from the top) into PDF's. */
    class Recorder extends Canvas {
        final int width, height;
        final List<Op> ops = new ArrayList<>();

        Recorder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return this.width; }
        @Override public int getHeight() { return this.height; }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            boolean bold = paint.isFakeBoldText() || paint.getTypeface() != null && (paint.getTypeface().getStyle() & Typeface.BOLD) != 0;
            float size = paint.getTextSize();
            int color = paint.getColor();
            Paint.Align align = paint.getTextAlign();
            this.ops.add(out -> {
                PDFont font = font(bold);
                String shown = printable(font, text);
                float advance = font.getStringWidth(shown) / 1000 * size;
                out.beginText();
                out.setFont(font, size);
                colour(out, color);
                out.newLineAtOffset(x - (align == Paint.Align.CENTER ? advance / 2 : align == Paint.Align.RIGHT ? advance : 0), this.height - y);
                out.showText(shown);
                out.endText();
            });
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            shape(paint.getColor(), paint.getStrokeWidth(), out -> {
                out.moveTo(startX, this.height - startY);
                out.lineTo(stopX, this.height - stopY);
                out.stroke();
            });
        }

        @Override
        public void drawColor(int color) {
            shape(color, 0, out -> {
                out.addRect(0, 0, this.width, this.height);
                out.fill();
            });
        }

        /** Records a shape in the colour (none when fully transparent) and line width given. */
        void shape(int color, float stroke, Op path) {
            if (Color.alpha(color) != 0) {
                this.ops.add(out -> {
                    colour(out, color);
                    out.setLineWidth(stroke);
                    path.draw(out);
                });
            }
        }
    }
}
