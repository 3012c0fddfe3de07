/*
 * Parses every archive entry that starts with Contents/section and turns its paragraphs with
 * visible text into editable cells, numbered continuously across sections. Sections are read in
 * numeric order and kept in a LinkedHashMap by entry name. paragraphNodes holds, at each cell's
 * index, the text elements that setCellValue rewrites in place. write reserializes every kept
 * section and has DocumentHelper replace those entries in a copy of the archive.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
 * HWPX 본문 문단을 편집 가능한 셀로 표시한다. 본문 섹션이 없으면 예외로 거부한다.
 */
public final class HwpxDocument extends DocumentModel {
  public final File file;
  public final String fileName;
  public final LinkedHashMap<String, Document> sections = new LinkedHashMap<>();
  public final ArrayList<ArrayList<Element>> paragraphNodes = new ArrayList<>();

  public HwpxDocument(File file, String fileName) throws IOException, ParserConfigurationException,
      SAXException {
    this.file = file;
    this.fileName = fileName;
    int paragraph = 1;
    // IndexExtractor(0) drops the 16-character Contents/section prefix and a 4-character suffix,
    // so Contents/section12.xml sorts by 12. A name whose middle is not an integer gets
    // Integer.MAX_VALUE and sorts last.
    ArrayList<String> sectionNames = DocumentHelper.listXmlEntries(file, "Contents/section");
    // Numeric order, so section10 comes after section9.
    sectionNames.sort(Comparator.comparingInt(new IndexExtractor(0)));
    for (String section : sectionNames) {
      // The entry name is the key because write reuses it as the name of the replacement entry.
      Document document = BinaryPsdUtils.parseSecureXml(DocumentHelper.readRequiredEntry(file, section));
      sections.put(section, document);
      NodeList paragraphs = document.getElementsByTagNameNS("*", "p");
      for (int i = 0; i < paragraphs.getLength(); i++) {
        Element element = (Element) paragraphs.item(i);
        ArrayList<Element> nodes = new ArrayList<>();
        BinaryPsdUtils.collectTElementsSkippingParagraphs(element, element, nodes);
        String text = BinaryPsdUtils.joinTextContent(nodes);
        if (!nodes.isEmpty()) {
          for (int cursor = 0, length = text.length(); cursor < length;) {
            int codePoint = text.codePointAt(cursor);
            if (!Character.isWhitespace(codePoint)) {
              paragraphNodes.add(nodes);
              cells.add(new DocumentCell("문단 " + paragraph, text, true));
              paragraph++;
              break;
            }
            cursor += Character.charCount(codePoint);
          }
        }
      }
    }
    // A section without text still counts here, so an archive whose sections are all blank gets
    // the notice cell instead of this exception.
    if (sections.isEmpty()) throw new IllegalArgumentException("HWPX 본문 섹션을 찾지 못했습니다.");
    if (cells.isEmpty()) cells.add(new DocumentCell("안내", "표시할 본문 문자가 없습니다.", false));
  }

  @Override
  public String getMimeType() {
    return "application/vnd.hancom.hwpx";
  }

  @Override
  public String getFileName() {
    return DocumentUtils.revisedFileName(fileName, "hwpx");
  }

  @Override
  public void setCellValue(int row, String value) {
    DocumentCell cell = cells.get(row);
    if (!cell.editable) return;
    String newValue = value == null ? "" : value;
    // Null counts as empty text. Setting the text a cell already shows leaves the DOM untouched
    // and does not set modified.
    if (cell.value.equals(newValue)) return;
    BinaryPsdUtils.applyTextDiff(paragraphNodes.get(row), newValue, true);
    cell.value = newValue;
    modified = true;
  }

  @Override
  public void write(OutputStream output) throws IOException, TransformerException {
    HashMap<String, byte[]> replacements = new HashMap<>();
    // Every section is written, whether or not any of its cells changed.
    for (Map.Entry<String, Document> entry : sections.entrySet())
      replacements.put(entry.getKey(), BinaryPsdUtils.serializeDocument(entry.getValue()));
    DocumentHelper.replaceEntries(file, replacements, output);
  }
}
