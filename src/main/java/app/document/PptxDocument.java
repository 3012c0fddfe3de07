package app.document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.pdfview.DocumentUtils;

/**
 * A .pptx deck as a list: one read-only row "슬라이드 N" per slide, in presentation order, holding
 * the slide's text. Nothing is editable, so write gives back the file as it was opened.
 */
public final class PptxDocument extends DocumentModel {
  public final File file;
  public final String displayName;

  public PptxDocument(File file, String fileName) throws Exception {
    this.file = file;
    this.displayName = fileName;
    // The list needs only the slide order and text, so a deck the slide view cannot lay out still opens.
    SlideDeck deck = new SlideDeck(file, false);
    for (int i = 0; i < deck.slides.size(); i++) {
      cells.add(new DocumentCell("슬라이드 " + (i + 1), deck.slideText(i), false));
    }
  }

  /** Every slide's label line, its text and a blank line, as UTF-8. */
  public void writeText(OutputStream out) throws IOException {
    StringBuilder text = new StringBuilder();
    for (DocumentCell cell : cells) {
      text.append(cell.reference).append('\n').append(cell.value).append("\n\n");
    }
    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String getMimeType() {
    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
  }

  @Override
  public String getFileName() {
    return DocumentUtils.revisedFileName(displayName, "pptx");
  }

  @Override
  public void setCellValue(int position, String text) {
    // Slide rows are read-only.
  }

  @Override
  public void write(OutputStream os) throws IOException {
    Files.copy(file.toPath(), os);
  }
}
