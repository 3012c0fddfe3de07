/*
 * Draws a document's cells as text onto A4-sized pages (595×842 points) with Android's
 * PdfDocument. export opens the first page, passes each qualifying cell to writeLine, finishes the
 * last page and writes the stream. It always closes the document, even on failure. Page, canvas
 * and cursorY are shared state. startPage sets them, ensureSpace moves to a continuation page when
 * the cursor nears the bottom, and finishPage stamps the page number and clears them.
 */
package app.pdfview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import app.document.DocumentCell;
import app.document.DocumentModel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.regex.Pattern;

/** Writes a document's text items into a simple text-only PDF. */
public final class PdfExporter {
    /**
     * Matches spreadsheet references such as "B12". A row cannot start with zero, so "A0" does not
     * match.
     */
    public static final Pattern CELL_REF_PATTERN = Pattern.compile("[A-Z]+[1-9][0-9]*");
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 42;
    /**
     * startPage checks this limit before it opens another page, so page 501 throws
     * IllegalArgumentException.
     */
    private static final int MAX_PAGES = 500;
    public final PdfDocument document = new PdfDocument(); public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG); public final Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG); public final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG); public PdfDocument.Page page; public Canvas canvas; public float cursorY; public int pageNumber;
    public PdfExporter() { titlePaint.setColor(Color.rgb(24,39,35)); titlePaint.setTextSize(15); titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); headingPaint.setColor(Color.rgb(52,91,75)); headingPaint.setTextSize(10); headingPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); bodyPaint.setColor(Color.rgb(25,31,29)); bodyPaint.setTextSize(12); }
    public static void export(DocumentModel document, String sourceName, OutputStream output) throws IOException {
        PdfExporter exporter = new PdfExporter();
        // Non-editable items are written only if their reference has one of the two listed
        // prefixes or is a cell reference.
        try { exporter.startPage(sourceName); for (DocumentCell item : Collections.unmodifiableList(document.cells)) {
            String reference = item.reference;
            // Scans by code point so that surrogate pairs are tested whole. For non-editable items
            // the flag stays false.
            boolean hasTextContent=false; if(item.editable){String value=item.value;int valueLength=value.length();for(int index=0;index<valueLength;){int codePoint=value.codePointAt(index);if(!Character.isWhitespace(codePoint)){hasTextContent=true;break;}index+=Character.charCount(codePoint);}}
            // editable items are written only when they hold non-blank text
            if(item.editable?hasTextContent:(reference.startsWith("슬라이드 ")||reference.startsWith("시트 ·")||CELL_REF_PATTERN.matcher(reference).matches()))exporter.writeLine(item);
        } exporter.finishPage(); exporter.document.writeTo(output); }
        finally { exporter.document.close(); }
    }
    /**
     * Removes one character at a time until the title fits within 511 points. A single character
     * is kept even if it is too wide. The body starts at y 92.
     */
    public void startPage(String title){if(pageNumber>=MAX_PAGES)throw new IllegalArgumentException("PDF가 "+MAX_PAGES+"쪽을 넘어 변환할 수 없습니다. 문서를 나눠 저장해 주세요."); pageNumber++; page=document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH,PAGE_HEIGHT,pageNumber).create()); canvas=page.getCanvas(); canvas.drawColor(Color.WHITE); String label=title==null?"문서":title; while(label.length()>1&&titlePaint.measureText(label)>PAGE_WIDTH-MARGIN*2)label=label.substring(0,label.length()-1); canvas.drawText(label,MARGIN,MARGIN+14,titlePaint); canvas.drawLine(MARGIN,MARGIN+26,PAGE_WIDTH-MARGIN,MARGIN+26,headingPaint); cursorY=MARGIN+50; }
    /**
     * A second call does nothing because page is null by then.
     */
    public void finishPage(){if(page==null)return; canvas.drawText(String.valueOf(pageNumber),535,PAGE_HEIGHT-20,headingPaint); document.finishPage(page); page=null; canvas=null; }
    /**
     * The bottom limit is 800. With cursorY at 790, asking for 20 points gives 810, which starts a
     * continuation page.
     */
    public void ensureSpace(float required){if(cursorY+required>PAGE_HEIGHT-42){finishPage(); startPage("문서 텍스트 · 이어서");}}
    public void writeLine(DocumentCell item){
        // Reserves 40 points so a heading is not left alone at a page bottom.
        ensureSpace(40); canvas.drawText(item.reference,MARGIN,cursorY,headingPaint); cursorY+=20;
        // Other non-editable items get only the heading and the 8-point gap.
        if(!item.editable&&!CELL_REF_PATTERN.matcher(item.reference).matches()){cursorY+=8;return;}
        // The limit of -1 keeps trailing empty strings, so each blank line still advances 20
        // points.
        String[] lines=item.value.split("\\R",-1); for(String rawLine:lines){ if(rawLine.isEmpty()){ensureSpace(20);cursorY+=20;continue;}
            StringBuilder row=new StringBuilder(); int index=0;
            // Greedy wrap: if the next character would push the row past 511 points, the row is
            // drawn first. The non-empty check means a single over-wide character is still drawn
            // on its own.
            while(index<rawLine.length()){int codePoint=rawLine.codePointAt(index);String text=new String(Character.toChars(codePoint)); if(row.length()>0&&bodyPaint.measureText(row+text)>PAGE_WIDTH-MARGIN*2){String chunk=row.toString();ensureSpace(20);canvas.drawText(chunk,MARGIN,cursorY,bodyPaint);cursorY+=20;row.setLength(0);} row.append(text);index+=Character.charCount(codePoint);}
            if(row.length()>0){String chunk=row.toString();ensureSpace(20);canvas.drawText(chunk,MARGIN,cursorY,bodyPaint);cursorY+=20;}
        }
        // Adds an 8-point gap between items.
        cursorY+=8;
    }
}
