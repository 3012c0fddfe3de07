/*
 * Loads the word/document.xml part of a .docx archive into a DOM and turns each paragraph with
 * visible text into an editable cell. For each element named p in any namespace, the constructor
 * gathers text elements through BinaryPsdUtils and keeps the paragraph only if its joined text has
 * a non-whitespace code point. setCellValue changes those nodes in place, and write serializes the
 * whole DOM as the new document.xml entry of a copy of the archive.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import app.document2.DocumentHelper;
import app.pdfview.DocumentUtils;
import app.psd.BinaryPsdUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * .docx 본문 문단을 편집 가능한 셀로 구성한다.
 */
public final class DocxDocument extends DocumentModel {
  public final File file;
  public final String fileName;
  public final Document document;
  /**
   * Index i holds the text elements behind cell i. A list is only added together with its cell, so
   * the two lists stay aligned.
   */
  public final ArrayList<ArrayList<Element>> paragraphNodes = new ArrayList<>();

  public DocxDocument(File file, String fileName) throws IOException, ParserConfigurationException, SAXException {
    this.file = file;
    this.fileName = fileName;
    document = BinaryPsdUtils.parseSecureXml(DocumentHelper.readRequiredEntry(file, "word/document.xml"));
    NodeList paragraphs = document.getElementsByTagNameNS("*", "p");
    // Counts only kept paragraphs, so a blank first paragraph followed by one with text gives the
    // label 문단 1.
    int paragraphCount = 1;
    for (int i = 0; i < paragraphs.getLength(); i++) {
      Element paragraph = (Element) paragraphs.item(i);
      ArrayList<Element> nodes = new ArrayList<>();
      BinaryPsdUtils.collectTElementsSkippingParagraphs(paragraph, paragraph, nodes);
      String text = BinaryPsdUtils.joinTextContent(nodes);
      if (!nodes.isEmpty()) {
        for (int cursor = 0, length = text.length(); cursor < length;) {
          int codePoint = text.codePointAt(cursor);
          if (!Character.isWhitespace(codePoint)) {
            paragraphNodes.add(nodes);
            cells.add(new DocumentCell("문단 " + paragraphCount, text, true));
            paragraphCount++;
            break;
          }
          cursor += Character.charCount(codePoint);
        }
      }
    }
    // The notice cell has no paragraphNodes entry, but it is not editable, so setCellValue returns
    // before looking one up.
    if (cells.isEmpty()) cells.add(new DocumentCell("안내", "표시할 본문 문자가 없습니다.", false));
  }

  @Override
  public String getMimeType() {
    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
  }

  @Override
  public String getFileName() {
    return DocumentUtils.revisedFileName(fileName, "docx");
  }

  @Override
  public void setCellValue(int row, String value) {
    DocumentCell cell = cells.get(row);
    if (!cell.editable) return;
    BinaryPsdUtils.applyTextDiff(paragraphNodes.get(row), value, false);
    cell.value = value == null ? "" : value;
    modified = true;
  }

  @Override
  public void write(OutputStream output) throws IOException, TransformerException {
    HashMap<String, byte[]> replacements = new HashMap<>();
    replacements.put("word/document.xml", BinaryPsdUtils.serializeDocument(document));
    DocumentHelper.replaceEntries(file, replacements, output);
  }
}
