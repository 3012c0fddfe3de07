/*
 * Tests for HWP and HWPX documents that build their inputs on the spot: an HWP file through
 * hwplib, and an HWPX zip written entry by entry. Each file is opened in MainActivity through a
 * content Uri, as a file manager would hand it over. The tests then switch to the text list, edit
 * rows through the long-click dialog and save a copy through the picker. They check the saved file
 * directly and again after reopening it. open must come before textMode, edit and save, since all
 * of them use the activity it builds, and edit needs the laid-out list that textMode returns.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.document.DocumentCell;
import app.document.HwpDocument;
import app.document.HwpxDocument;
import app.pdfview.DocumentUtils;
import app.pdfview.ViewerActionTask;
import encryption.EncryptionDescriptorParser;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.Section;
import kr.dogfoot.hwplib.object.bodytext.control.ControlTable;
import kr.dogfoot.hwplib.object.bodytext.control.ControlType;
import kr.dogfoot.hwplib.object.bodytext.control.ControlAutoNumber;
import kr.dogfoot.hwplib.object.bodytext.control.ControlFootnote;
import kr.dogfoot.hwplib.object.bodytext.control.ctrlheader.autonumber.NumberSort;
import kr.dogfoot.hwplib.object.bodytext.control.sectiondefine.NumberShape;
import kr.dogfoot.hwplib.object.bodytext.control.table.Cell;
import kr.dogfoot.hwplib.object.bodytext.control.table.Row;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharControlExtend;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.reader.HWPReader;
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker;
import kr.dogfoot.hwplib.writer.HWPWriter;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** HWP and HWPX documents: rows, editing, saving with the proof stream, reopening. */
@RunWith(RobolectricTestRunner.class)
public class HwpDocumentTest {
  /**
   * Holds the built inputs and the saved copies; the rule removes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Null at the start of each test; built by the first open and kept, so later open calls reopen
   * files in the same activity.
   */
  MainActivity activity;

  /**
   * An HWP file: two body paragraphs, then a paragraph holding a 1×2 table: one line in the first
   * cell, and in the second a line with a footnote (an auto number and its text).
   */
  File hwp(String name) throws Exception {
    // The blank file's first paragraph serves as the header template for every paragraph added
    // below, including those in the table cells and the footnote.
    HWPFile file = BlankFileMaker.make();
    Section section = file.getBodyText().getSectionList().get(0);
    Paragraph first = section.getParagraph(0);
    first.getText().addString("첫 문단");
    paragraph(section.addNewParagraph(), first).getText().addString("둘째 문단");
    Paragraph holder = paragraph(section.addNewParagraph(), first);
    // The table's extended character goes into the holder's text before the table control is
    // added, and the row and column counts are set to match the single row of two cells built
    // below.
    holder.getText().addExtendCharForTable();
    ControlTable table = (ControlTable) holder.addNewControl(ControlType.Table);
    table.getTable().setRowCount(1);
    table.getTable().setColumnCount(2);
    table.getTable().addCellCountOfRow(2);
    Row row = table.addNewRow();
    Paragraph[] cells = new Paragraph[2];
    for (int i = 0; i < 2; i++) {
      Cell cell = row.addNewCell();
      cell.getListHeader().setParaCount(1);
      cell.getListHeader().setColIndex(i);
      cell.getListHeader().setColSpan(1);
      cell.getListHeader().setRowSpan(1);
      cells[i] = paragraph(cell.getParagraphList().addNewParagraph(), first);
    }
    cells[0].getText().addString("표 안 글");
    cells[1].getText().addString("주석");
    // The footnote's extended character is written into the cell text before the footnote control
    // itself is added, as with the table above.
    extend(cells[1], 17, "fn  ");
    ControlFootnote footnote = (ControlFootnote) cells[1].addNewControl(ControlType.Footnote);
    footnote.getHeader().setNumberShape(NumberShape.Number);
    Paragraph note = paragraph(footnote.getParagraphList().addNewParagraph(), first);
    // The note paragraph starts with an auto-number character and control, so the footnote text
    // follows a numbering mark.
    extend(note, 18, "atno");
    note.getText().addString("각주 글");
    ControlAutoNumber number = (ControlAutoNumber) note.addNewControl(ControlType.AutoNumber);
    number.getHeader().getProperty().setNumberSort(NumberSort.FootNote);
    number.getHeader().getProperty().setNumberShape(NumberShape.Number);
    File out = new File(folder.getRoot(), name);
    HWPWriter.toFile(file, out.getPath());
    return out;
  }

  /** Adds an extended control character with the control's four-letter id. */
  static void extend(Paragraph paragraph, int code, String id) throws Exception {
    HWPCharControlExtend mark = paragraph.getText().addNewExtendControlChar();
    mark.setCode((short) code);
    byte[] addition = new byte[12];
    // The id goes into the first four bytes in reverse: "fn  " gives ' ', ' ', 'n', 'f', and the
    // other eight bytes stay zero.
    for (int i = 0; i < 4; i++) addition[i] = (byte) id.charAt(3 - i);
    mark.setAddition(addition);
  }

  static Paragraph paragraph(Paragraph paragraph, Paragraph template) {
    // The header is copied, then text and a char shape are created with one entry at (0, 0), so
    // strings and controls can be added to the paragraph afterwards.
    paragraph.getHeader().copy(template.getHeader());
    paragraph.createText();
    paragraph.createCharShape();
    paragraph.getCharShape().addParaCharShape(0, 0);
    return paragraph;
  }

  /** An HWPX zip whose section N holds one paragraph "구역 N", written in the given order. */
  File hwpx(String name, int... sections) throws Exception {
    File out = new File(folder.getRoot(), name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      // mimetype is written first; the HWPX test later checks that the saved copy still carries
      // this exact content.
      zip.putNextEntry(new ZipEntry("mimetype"));
      zip.write("application/hwp+zip".getBytes(StandardCharsets.US_ASCII));
      // Sections go into the zip in argument order, so a call such as 10, 2, 1 writes them out of
      // numeric order. Section 0 holds a tab between 앞 and 뒤. Every section ends with a paragraph
      // holding one space, and the expected rows show no row for it.
      for (int n : sections) {
        zip.putNextEntry(new ZipEntry("Contents/section" + n + ".xml"));
        String body = n == 0 ? "앞<hp:tab/>뒤" : "구역 " + n;
        zip.write(("<hs:sec xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\""
            + " xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\"><hp:p><hp:run><hp:t>"
            + body + "</hp:t></hp:run></hp:p><hp:p><hp:run><hp:t> </hp:t></hp:run></hp:p></hs:sec>")
            .getBytes(StandardCharsets.UTF_8));
      }
    }
    return out;
  }

  void open(File file) throws Exception {
    if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // settle runs the main looper and drains both executors, so loading has finished before any
    // assertion reads the document.
    activity.openDocument(AppStart.contentUri(file));
    AppStart.settle(activity);
  }

  /** Switches the viewer off (menu action 13) and returns the text list. */
  ListView textMode() {
    // Action 13 puts a ListView into the content frame. Measuring and laying it out at 400×800
    // creates the row views, so getChildAt returns rows.
    new ViewerActionTask(activity, 13).run();
    ListView list = (ListView) activity.contentFrame.getChildAt(0);
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 800);
    return list;
  }

  void edit(ListView list, int row, String text) throws Exception {
    // Long-clicking a row opens a dialog whose view is an EditText. The positive button applies
    // the text, and idling the looper runs whatever that click posted.
    assertTrue(list.getChildAt(row).performLongClick());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  File save(String name) throws Exception {
    // Action 17 starts a picker. Answering it with a fresh file and settling lets the write finish
    // before the length check.
    new ViewerActionTask(activity, 17).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    File out = folder.newFile(name);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(out)));
    AppStart.settle(activity);
    assertTrue(out.length() > 0);
    return out;
  }

  static String sha(String text) {
    return EncryptionDescriptorParser.sha256Hex(text);
  }

  static List<String> rows(List<DocumentCell> cells) {
    List<String> rows = new ArrayList<>();
    // Each row reads "reference=value", the form the expected lists below are written in.
    for (DocumentCell cell : cells) rows.add(cell.reference + "=" + cell.value);
    return rows;
  }

  /** What the viewer is served at /document/reflow.json. */
  String reflowJson() throws Exception {
    // WebFixtures answers with status, type and body in one string; the prefix check also makes
    // sure the request succeeded.
    String answer = WebFixtures.get(activity.hwpView, "/document/reflow.json");
    assertTrue(answer, answer.startsWith("200 application/json "));
    return answer.substring("200 application/json ".length());
  }

  @Test
  public void hwpListsParagraphsAndTableCells() throws Exception {
    open(hwp("문서.hwp"));
    assertTrue(activity.document instanceof HwpDocument);
    assertNotNull(activity.hwpView);
    // Right after opening, the status shows the loading text; after textMode below it shows the
    // reflow text.
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.hwp_loading),
        activity.statusView.getText().toString());
    assertEquals(List.of("본문 문단 1=첫 문단", "본문 문단 2=둘째 문단", "표 1행 1열 문단 3=표 안 글",
        "표 1행 2열 문단 4=주석", "각주 문단 5=각주 글"), rows(activity.document.cells));
    ListView list = textMode();
    assertEquals(5, list.getAdapter().getCount());
    ViewGroup row = (ViewGroup) list.getChildAt(2);
    // Row 2, a table cell, shows its reference label, while row 0, a body paragraph, hides it.
    assertEquals(View.VISIBLE, row.getChildAt(0).getVisibility());
    assertEquals("표 1행 1열 문단 3", ((TextView) row.getChildAt(0)).getText().toString());
    assertEquals(View.GONE, ((ViewGroup) list.getChildAt(0)).getChildAt(0).getVisibility());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.reflow_enabled),
        activity.statusView.getText().toString());
  }

  @Test
  public void hwpEditSaveReopenKeepsTextProofAndRecords() throws Exception {
    open(hwp("문서.hwp"));
    ListView list = textMode();
    // Rows are edited out of order so that each edit is checked against its own paragraph, table
    // cell or footnote.
    edit(list, 1, "둘째 문단을 고쳤다");
    edit(list, 2, "표 안의 긴 글");
    edit(list, 4, "각주 글을 고침");
    edit(list, 0, "새 문단");
    edit(list, 3, "주석 달린 칸");
    File saved = save("copy.hwp");

    HWPFile reread = HWPReader.fromFile(saved.getPath());
    Paragraph[] body = reread.getBodyText().getSectionList().get(0).getParagraphs();
    // hwplib returns the paragraph end as "\r", which is stripped before comparing.
    assertEquals("새 문단", body[0].getNormalString().replace("\r", ""));
    assertEquals("둘째 문단을 고쳤다", body[1].getNormalString().replace("\r", ""));
    ControlTable table = (ControlTable) body[2].getControlList().get(0);
    Paragraph cell = table.getRowList().get(0).getCellList().get(1).getParagraphList().getParagraph(0);
    assertEquals("주석 달린 칸", cell.getText().getNormalString(0).replace("\r", ""));
    ControlFootnote note = (ControlFootnote) cell.getControlList().get(0);
    assertEquals("각주 글을 고침", note.getParagraphList().getParagraph(0).getText().getNormalString(0).replace("\r", ""));
    // The saved compound file carries an extra MunseoEditProof stream beside the document streams.
    try (POIFSFileSystem compound = new POIFSFileSystem(saved, true)) {
      assertTrue(compound.getRoot().hasEntry("MunseoEditProof"));
    }

    open(saved);
    HwpDocument reopened = (HwpDocument) activity.document;
    // After reopening, records exist for all five edited rows, and the edited text of row 2 is
    // read back.
    assertEquals(Set.of(0, 1, 2, 3, 4), reopened.trackState.keys.keySet());
    assertEquals("표 안의 긴 글", reopened.editedTexts.get(2));
    // Row 0 kept its length and row 3 holds a footnote, so neither is listed for the viewer to
    // lay out again.
    assertEquals("[{\"section\":0,\"paragraph\":1,\"path\":[],\"sha256\":\"" + sha("둘째 문단을 고쳤다")
        + "\"},{\"section\":0,\"paragraph\":2,\"path\":[[0,0,0]],\"sha256\":\"" + sha("표 안의 긴 글")
        + "\"},{\"kind\":\"footnote\",\"noteSource\":{\"type\":\"table\",\"sectionIndex\":0,"
        + "\"paragraphIndex\":2,\"controlIndex\":0,\"cellIndex\":1,\"cellParagraphIndex\":0,"
        + "\"cellControlIndex\":0},\"noteParagraph\":0,\"sha256\":\"" + sha("각주 글을 고침")
        + "\",\"modelSha256\":\"" + sha(" 각주 글을 고침") + "\"}]", reflowJson());
  }

  @Test
  public void hwpRecordsFollowTheEditsAndTheFileHash() throws Exception {
    open(hwp("a.hwp"));
    HwpDocument document = (HwpDocument) activity.document;
    // Editing a row and then restoring its original text leaves no record and no edited text.
    document.setCellValue(1, "다른 글");
    document.setCellValue(1, "둘째 문단");
    assertTrue(document.trackState.keys.isEmpty());
    assertTrue(document.editedTexts.isEmpty());
    document.setCellValue(1, "둘째 문단 끝");
    File saved = save("b.hwp");
    // Any other stream changed after saving: the records no longer match and are dropped.
    try (POIFSFileSystem compound = new POIFSFileSystem(new ByteArrayInputStream(
        Files.readAllBytes(saved.toPath())))) {
      compound.getRoot().createOrUpdateDocument("Extra", new ByteArrayInputStream(new byte[] {1}));
      try (OutputStream out = new FileOutputStream(saved)) {
        compound.writeFilesystem(out);
      }
    }
    open(saved);
    // The edited text itself survives the outside change; only its records are gone, so the viewer
    // gets an empty list.
    assertEquals("둘째 문단 끝", activity.document.cells.get(1).value);
    assertTrue(((HwpDocument) activity.document).trackState.keys.isEmpty());
    assertEquals("[]", reflowJson());
  }

  @Test
  public void hwpxListsSectionsInNumericOrderAndSavesEdits() throws Exception {
    // Zip order 10, 2, 1, 9, 11, 3 becomes rows for sections 1, 2, 3, 9, 10, 11, which is numeric
    // order; text order would put 10 and 11 before 2.
    open(hwpx("글.hwpx", 10, 2, 1, 9, 11, 3));
    assertTrue(activity.document instanceof HwpxDocument);
    assertEquals(List.of("문단 1=구역 1", "문단 2=구역 2", "문단 3=구역 3", "문단 4=구역 9",
        "문단 5=구역 10", "문단 6=구역 11"), rows(activity.document.cells));
    // Row 4 is section 10, so the edit must land in Contents/section10.xml, and the status changes
    // to the modified text.
    edit(textMode(), 4, "구역 열");
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.edit_modified),
        activity.statusView.getText().toString());
    File saved = save("copy.hwpx");
    try (ZipFile zip = new ZipFile(saved)) {
      String section = new String(zip.getInputStream(zip.getEntry("Contents/section10.xml"))
          .readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(section, section.contains(">구역 열<"));
      assertEquals("application/hwp+zip", new String(
          zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(), StandardCharsets.US_ASCII));
    }
    open(saved);
    assertEquals("구역 열", activity.document.cells.get(4).value);
  }

  @Test
  public void hwpxRefusesAnEditAcrossATab() throws Exception {
    open(hwpx("탭.hwpx", 0));
    ListView list = textMode();
    // The tab does not appear in the row's value, which reads 앞뒤.
    assertEquals("앞뒤", activity.document.cells.get(0).value);
    // Replacing the whole text fails with the apply-failed dialog and leaves both the value and
    // the modified flag unchanged.
    edit(list, 0, "바꿈");
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.edit_apply_failed),
        shadowOf(error).getTitle().toString());
    assertEquals("앞뒤", activity.document.cells.get(0).value);
    assertFalse(activity.document.modified);
    // Here 앞 and 뒤 stay at both ends and only 에 is inserted between them; this edit is applied and
    // marks the document modified.
    edit(list, 0, "앞에뒤");
    assertTrue(activity.document.modified);
    assertEquals("앞에뒤", activity.document.cells.get(0).value);
  }
}
