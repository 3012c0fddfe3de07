/*
 * Drives the app's spreadsheet viewer under Robolectric on a 400 by 860 dp screen, opening
 * generated workbooks through a VIEW intent as a file manager would. Each test builds an XLS with
 * POI, or an XLSX as a hand-written zip of XML parts, in a temporary folder. It opens the file,
 * lets queued work settle, then reads the result back through TableView's layout arrays and the
 * Sheet model. It acts by dispatching raw touch events or running ViewerActionTask actions.
 * Helpers such as shown, centre and pixel read the activity field, so they need open to have run
 * first.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import app.document.CellRange;
import app.document.CellStyle;
import app.document.NumberFormatter;
import app.document.Sheet;
import app.document.SheetReader;
import app.pdfview.Colors;
import app.pdfview.DocumentUtils;
import app.pdfview.IndexedCell;
import app.pdfview.TableView;
import app.pdfview.ViewerActionTask;
import app.psd.BinaryPsdUtils;
import app.sheet.SheetCells;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.poi.hssf.model.InternalSheet;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * XLS and XLSX workbooks: the sheet tabs and grid, tab switches and page turns, editing a cell,
 * saving a copy; then the rules the grid rests on (conditional formats, drawings, number formats).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class SpreadsheetTest {
  /**
   * Every workbook and saved copy lives here, so each test starts from an empty folder and file
   * names such as book.xls can repeat across tests.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Namespace attributes pasted into each XLSX root element; the r prefix is what the sheet
   * entries' and the drawing element's r:id attributes resolve through.
   */
  static final String MAIN = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
      + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
  /**
   * Relationship type prefix with its trailing slash, so appending a kind such as worksheet forms
   * a full Type; the drawing part strips the slash to use it as a namespace.
   */
  static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

  /**
   * Set by open and replaced on every reopen, so helpers always read the activity of the file
   * opened last.
   */
  MainActivity activity;

  /**
   * Both test workbooks hold the same first sheet "Data": A1 "Name" bold on yellow with a thin
   * bottom border, B1 in a hidden column, C1 1234.5, A2 a date, C2 a formula (=C1*2), A3:C3
   * merged; and a sheet "Second" with A1 "Other sheet".
   */
  File xls(String name) throws Exception {
    File file = new File(folder.getRoot(), name);
    try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
      HSSFSheet sheet = book.createSheet("Data");
      // The font colour comes from the workbook's own palette, which overrides a default entry.
      book.getCustomPalette().setColorAtIndex(IndexedColors.RED.getIndex(), (byte) 0x12, (byte) 0x34, (byte) 0x56);
      HSSFFont bold = book.createFont();
      bold.setBold(true);
      bold.setColor(IndexedColors.RED.getIndex());
      HSSFCellStyle title = book.createCellStyle();
      title.setFont(bold);
      title.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
      title.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      title.setBorderBottom(BorderStyle.THIN);
      HSSFCellStyle number = book.createCellStyle();
      number.setDataFormat(book.createDataFormat().getFormat("#,##0.00"));
      HSSFCellStyle date = book.createCellStyle();
      date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
      Row first = sheet.createRow(0);
      first.createCell(0).setCellValue("Name");
      first.getCell(0).setCellStyle(title);
      first.createCell(1).setCellValue("Hidden");
      first.createCell(2).setCellValue(1234.5);
      first.getCell(2).setCellStyle(number);
      Row second = sheet.createRow(1);
      // 45292 is the date serial that both formats must show for A2 as 2024-01-01.
      second.createCell(0).setCellValue(45292);
      second.getCell(0).setCellStyle(date);
      second.createCell(2).setCellFormula("C1*2");
      sheet.createRow(2).createCell(0).setCellValue("Merged");
      // POI rows and columns are zero-based, so createRow(2) is row 3 and this merge spans columns
      // 0 to 2, A3:C3.
      sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 2));
      sheet.setColumnHidden(1, true);
      // Width is in 1/256 of a character, so this is 20 characters, which the viewer must turn
      // into the 140 px asserted for column 0.
      sheet.setColumnWidth(0, 20 * 256);
      book.createSheet("Second").createRow(0).createCell(0).setCellValue("Other sheet");
      book.write(out);
    }
    return file;
  }

  /**
   * Writes the same two-sheet workbook as xls as a zip of XML parts, then lays the extra parts
   * over it: a key already in the LinkedHashMap keeps its place but takes the new text, so a test
   * can swap in its own sheet1.xml while keeping styles and shared strings. Any part under
   * xl/media/ ignores its text and holds a 4 by 4 red PNG instead, so an empty string is enough to
   * declare a picture.
   */
  File xlsx(String name, Map<String, String> extra) throws Exception {
    Map<String, String> parts = new LinkedHashMap<>();
    parts.put("[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
        + "<Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>");
    // The order of the sheet elements is the tab order the tests expect, Data then Second.
    parts.put("xl/workbook.xml", "<workbook " + MAIN + "><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId1\"/>"
        + "<sheet name=\"Second\" sheetId=\"2\" r:id=\"rId2\"/></sheets></workbook>");
    // The first Target is relative to xl/ and the second is absolute from the package root, so
    // reaching both sheets needs the reader to resolve each form.
    parts.put("xl/_rels/workbook.xml.rels", rels("<Relationship Id=\"rId1\" Type=\"" + REL
        + "worksheet\" Target=\"worksheets/sheet1.xml\"/><Relationship Id=\"rId2\" Type=\"" + REL
        + "worksheet\" Target=\"/xl/worksheets/sheet2.xml\"/>"));
    // The second string is split into a plain run and a rich-text run that must be joined into
    // Hidden; entries 0 to 3 are what the sheets' t="s" cells point at.
    parts.put("xl/sharedStrings.xml", "<sst " + MAIN + "><si><t>Name</t></si><si><t>Hid</t><r><t>den</t></r></si>"
        + "<si><t>Merged</t></si><si><t>Other sheet</t></si></sst>");
    // Cell style indices used by the sheets: 0 default, 1 a bold font with indexed colour 10,
    // solid yellow fill and thin blue bottom border, 2 built-in number format 14, 3 custom format
    // 164, #,##0.00. The two dxf entries, a green fill and a magenta font, are chosen by dxfId in
    // conditional formats.
    parts.put("xl/styles.xml", "<styleSheet " + MAIN + "><numFmts><numFmt numFmtId=\"164\" formatCode=\"#,##0.00\"/>"
        + "</numFmts><fonts><font><sz val=\"11\"/><name val=\"Calibri\"/></font><font><b/><sz val=\"11\"/>"
        + "<color indexed=\"10\"/><name val=\"Calibri\"/></font></fonts><fills><fill><patternFill patternType=\"none\"/>"
        + "</fill><fill><patternFill patternType=\"gray125\"/></fill><fill><patternFill patternType=\"solid\">"
        + "<fgColor rgb=\"FFFFFF00\"/></patternFill></fill></fills><borders><border/><border><bottom style=\"thin\">"
        + "<color rgb=\"FF0000FF\"/></bottom></border></borders><cellXfs><xf numFmtId=\"0\" fontId=\"0\"/>"
        + "<xf fontId=\"1\" fillId=\"2\" borderId=\"1\"/><xf numFmtId=\"14\"/><xf numFmtId=\"164\"/></cellXfs>"
        + "<dxfs><dxf><fill><patternFill patternType=\"solid\"><fgColor rgb=\"FF00FF00\"/></patternFill></fill></dxf>"
        + "<dxf><font><color rgb=\"FFFF00FF\"/></font></dxf></dxfs></styleSheet>");
    // Column B is hidden and must take no width; C2 carries both its formula and the cached value
    // 2469, which a reopened copy must still show.
    parts.put("xl/worksheets/sheet1.xml", "<worksheet " + MAIN + "><cols><col min=\"1\" max=\"1\" width=\"20\"/>"
        + "<col min=\"2\" max=\"2\" width=\"9\" hidden=\"1\"/></cols><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\" s=\"1\">"
        + "<v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\" s=\"3\"><v>1234.5</v></c></row><row r=\"2\">"
        + "<c r=\"A2\" s=\"2\"><v>45292</v></c><c r=\"C2\"><f>C1*2</f><v>2469</v></c></row><row r=\"3\">"
        + "<c r=\"A3\" t=\"s\"><v>2</v></c></row></sheetData><mergeCells><mergeCell ref=\"A3:C3\"/></mergeCells>"
        + "</worksheet>");
    // The second sheet holds only A1, pointing at shared string 3, Other sheet.
    parts.put("xl/worksheets/sheet2.xml", "<worksheet " + MAIN + "><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\">"
        + "<v>3</v></c></row></sheetData></worksheet>");
    parts.putAll(extra);
    File file = new File(folder.getRoot(), name);
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (Map.Entry<String, String> part : parts.entrySet()) {
        zip.putNextEntry(new ZipEntry(part.getKey()));
        zip.write(part.getKey().startsWith("xl/media/") ? png(Color.RED)
            : part.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  /**
   * Wraps relationship elements in the package relationships root, for the workbook's and each
   * part's rels file.
   */
  static String rels(String body) {
    return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" + body
        + "</Relationships>";
  }

  /**
   * Encodes a 4 by 4 bitmap filled with one colour; PNG is lossless, so the drawing test can
   * expect exactly Color.RED where the picture is painted.
   */
  static byte[] png(int color) {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Opens the file as a file manager hands it over, through a VIEW intent. */
  void open(File file) throws Exception {
    // setup() takes the activity through create, start and resume, so the VIEW intent is handled
    // during startup rather than by a later openDocument call.
    activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, AppStart.contentUri(file))).setup().get();
    settle();
  }

  /**
   * Lets the app's queued work finish, then advances the main looper by 200 ms so delayed posts
   * run before the next assertion.
   */
  void settle() throws Exception {
    AppStart.settle(activity);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  TableView table() {
    return activity.sheetView.tableView;
  }

  /**
   * The title line reads as the selected cell's reference, a middle dot and its shown text, for
   * example A1 · Name.
   */
  String label() {
    return activity.sheetView.titleView.getText().toString();
  }

  /**
   * Parses ref as a one-cell range to get its row and column, then returns the text the grid holds
   * there, or null when the grid has no cell at that spot.
   */
  String shown(String ref) {
    CellRange at = SheetReader.parseRange(ref + ":" + ref);
    IndexedCell cell = table().grid.getCell(at.firstRow, at.firstColumn);
    return cell == null ? null : cell.item.value;
  }

  /** The middle of the cell on screen, in the table's coordinates. */
  float[] centre(String ref) {
    TableView table = table();
    CellRange at = SheetReader.parseRange(ref + ":" + ref);
    // Columns are counted from the grid's first column, while rows are found by position in
    // rowList, so the row must be one the grid lists. columnX and rowY hold cell boundaries, so
    // the midpoint of two neighbours is the centre; headers are added and the scroll subtracted to
    // reach view coordinates.
    int column = at.firstColumn - table.grid.minColumn;
    int row = table.grid.rowList.indexOf(at.firstRow);
    return new float[] {
        table.headerWidth() + (table.columnX[column] + table.columnX[column + 1]) / 2 - table.scrollX,
        table.headerHeight() + (table.rowY[row] + table.rowY[row + 1]) / 2 - table.scrollY};
  }

  /** Touches the cell and lifts the finger after holdMs (a tap, or a long press from 500 ms). */
  void touch(String ref, long holdMs) throws Exception {
    // Both events share the down time; only the up event's time is set holdMs later, and nothing
    // between the two events waits.
    float[] at = centre(ref);
    long now = SystemClock.uptimeMillis();
    table().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
    table().dispatchTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, at[0], at[1], 0));
    settle();
  }

  /** Two fingers on the table's middle spread from 200 to 400 px apart. */
  void pinch() throws Exception {
    TableView table = table();
    float x = table.getWidth() / 2f, y = table.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 100, y, 0));
    // The second finger's action carries pointer index 1 above ACTION_POINTER_INDEX_SHIFT. Step 0
    // puts it down with the fingers 200 px apart (half 100); steps 1 to 10 move them out 20 px at
    // a time, to 400 px apart (half 200).
    int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (int step = 0; step <= 10; step++)
      table.dispatchTouchEvent(fingers(now, step == 0 ? second : MotionEvent.ACTION_MOVE, x, y, 100 + step * 10));
    // The second finger lifts at the widest spread, then the first lifts alone at x - 200, where
    // the last move left it.
    table.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 200));
    table.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x - 200, y, 0));
    settle();
  }

  /**
   * Builds a two-pointer event, ids 0 and 1, mirrored half px either side of (x, y); the event
   * time grows with half, so each later step of the pinch carries a later time.
   */
  static MotionEvent fingers(long down, int action, float x, float y, float half) {
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = i == 0 ? x - half : x + half;
      at[i].y = y;
      at[i].pressure = at[i].size = 1;
    }
    return MotionEvent.obtain(down, down + (long) half, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /** The colour drawn in the middle of the cell's top edge, 2 px down (clear of its text). */
  int pixel(String ref) {
    TableView table = table();
    Bitmap bitmap = Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888);
    // The whole table is drawn into an offscreen bitmap of its size, so the sample shows what is
    // painted (fills, selection highlight, pictures), not what the model stores.
    table.draw(new Canvas(bitmap));
    int row = table.grid.rowList.indexOf(SheetReader.parseRange(ref + ":" + ref).firstRow);
    // x is the cell's centre; y sits 2 px below its row's top boundary in view coordinates.
    return bitmap.getPixel((int) centre(ref)[0], (int) (table.headerHeight() + table.rowY[row] - table.scrollY) + 2);
  }

  /** Long-presses the cell, types the text into the edit dialog and confirms it. */
  void edit(String ref, String text) throws Exception {
    // 600 ms passes the 500 ms long-press threshold, so the edit dialog opens, titled with the
    // reference and a localised suffix.
    touch(ref, 600);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(ref + DocumentUtils.getLocalizedString(activity, R.string.edit_title_suffix),
        shadowOf(dialog).getTitle().toString());
    ((EditText) shadowOf(dialog).getView()).setText(text);
    // Confirming with the positive button applies the text; settle lets the change reach the title
    // line and status.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
  }

  /** Saves a copy (the menu's save row) into the file the create-document picker answers with. */
  Intent saveCopy(File target) throws Exception {
    // Action 17 starts the create-document picker for a result instead of writing at once.
    new ViewerActionTask(activity, 17).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Robolectric delivers this faked answer to the activity as the picker's result; the Uri names
    // the target file in the temporary folder.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    settle();
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.save_done_status),
        activity.statusView.getText().toString());
    // The picker intent is returned so callers can check the offered MIME type and suggested
    // title.
    return picker;
  }

  /** What both workbooks show on their first sheet. */
  void assertDataSheetShown(String title, int fontColor) throws Exception {
    assertEquals(title, activity.titleView.getText().toString());
    ArrayList<String> tabs = new ArrayList<>();
    // Tab captions are read in the order of tabViews, so the sheets must keep workbook order.
    for (Object tab : activity.sheetView.tabViews) tabs.add(((TextView) tab).getText().toString());
    assertEquals("[Data, Second]", tabs.toString());
    assertSame(activity.sheetView, activity.contentFrame.getChildAt(0));
    // On opening, A1 is already selected, which is why its label shows before any tap and why A1
    // is painted with the highlight further down.
    assertEquals("A1 · Name", label());
    // 1234.5 through #,##0.00 gives 1,234.50; A2's serial gives the ISO date in both formats,
    // although the XLSX cell uses built-in format 14.
    assertEquals("1,234.50", shown("C1"));
    assertEquals("2024-01-01", shown("A2"));
    Sheet sheet = table().model;
    CellStyle name = sheet.styleAt("A1");
    assertTrue(name.bold);
    // Colours are packed ARGB ints; 0xFFFFFF00 is opaque yellow.
    assertEquals(0xFFFFFF00, (int) name.fillColor);
    // The expected font colour differs by format: the XLS palette entry was overwritten, while the
    // XLSX index 10 keeps its default.
    assertEquals(fontColor, (int) name.fontColor);
    assertEquals("thin", name.bottomBorder.style);
    // The hidden column takes no width; the merge covers row 3 from A to C.
    assertEquals(0f, table().columnX[2] - table().columnX[1], 0f);
    // A width of 20 characters becomes 140 px, 7 px per character.
    assertEquals(140f, sheet.columnWidth(0), 0f);
    // Row 3 with column index 2, numbered as parseRange numbers them, is C3, inside the A3:C3
    // merge.
    CellRange merge = sheet.findMergeAt(3, 2);
    assertEquals(0, merge.firstColumn);
    assertEquals(2, merge.lastColumn);
    // A tap selects and names the cell; the yellow fill shows once A1 is no longer selected.
    Dialog opened = ShadowDialog.getLatestDialog();
    assertEquals(Colors.HIGHLIGHT, pixel("A1"));
    touch("C1", 50);
    assertEquals("C1 · 1,234.50", label());
    assertEquals(Colors.HIGHLIGHT, pixel("C1"));
    assertEquals(0xFFFFFF00, pixel("A1"));
    // A tap inside the merge selects its first cell.
    touch("C3", 50);
    assertEquals("A3 · Merged", label());
    // Taps open no dialog (only a long press does).
    assertSame(opened, ShadowDialog.getLatestDialog());
  }

  @Test
  public void anXlsOpensIntoSheetTabsShowingItsCellsAsTheWorkbookStylesThem() throws Exception {
    open(xls("book.xls"));
    // 0xFF123456 is the palette entry xls wrote, so the font colour must be read through the
    // workbook's own palette.
    assertDataSheetShown("book.xls", 0xFF123456);
  }

  @Test
  public void anXlsxOpensIntoSheetTabsShowingItsCellsAsTheWorkbookStylesThem() throws Exception {
    // Map.of() adds no parts, so the base workbook is opened as written.
    open(xlsx("book.xlsx", Map.of()));
    // Indexed colour 10 is red in the default palette.
    assertDataSheetShown("book.xlsx", 0xFFFF0000);
    // The document's cell at index 2 holds the joined shared string, even though its column is
    // hidden in the grid.
    assertEquals("Hidden", activity.document.cells.get(2).value);
  }

  @Test
  public void tabsPageTurnsAndZoomMoveAroundTheWorkbook() throws Exception {
    open(xls("book.xls"));
    ((TextView) activity.sheetView.tabViews.get(1)).performClick();
    assertEquals(1, activity.sheetView.selectedIndex);
    assertEquals("A1 · Other sheet", label());
    assertEquals("Second", table().grid.name);
    // After action 2 the page bar reads 2 / 2, the second of two sheets.
    new ViewerActionTask(activity, 2).run();
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
    // The previous-page action goes back one sheet; there is none before the first.
    new ViewerActionTask(activity, 3).run();
    settle();
    assertEquals(0, activity.sheetView.selectedIndex);
    assertEquals("1 / 2", activity.pageBar.messageView.getText().toString());
    new ViewerActionTask(activity, 3).run();
    assertEquals(0, activity.sheetView.selectedIndex);
    // Action 4 moves forward one sheet, from index 0 to 1.
    new ViewerActionTask(activity, 4).run();
    assertEquals(1, activity.sheetView.selectedIndex);
    // A pinch zooms through zoomAt and selects nothing; the menu zooms by 1.15, between half and
    // three times the size.
    String selected = label();
    pinch();
    assertTrue(String.valueOf(table().zoom), table().zoom > 1.5f);
    assertEquals(selected, label());
    // Action 5 brings the zoom back to 1, giving column A's base width to compare against.
    new ViewerActionTask(activity, 5).run();
    float width = table().columnX[1];
    new ViewerActionTask(activity, 20).run();
    assertEquals(1.15f, table().zoom, 0.001f);
    // Column boundaries scale with the zoom, so one step multiplies columnX[1] by exactly 1.15.
    assertEquals(width * 1.15f, table().columnX[1], 0.01f);
    // From 1.15, each press multiplies by 1.15; the eighth press overall would give about 3.06,
    // which is capped to 3, and further presses leave it there.
    for (int i = 0; i < 20; i++) new ViewerActionTask(activity, 20).run();
    assertEquals(3f, table().zoom, 0f);
    new ViewerActionTask(activity, 5).run();
    assertEquals(1f, table().zoom, 0.001f);
  }

  @Test
  public void anEditedXlsCellIsSavedAsACopyThatReopensWithTheEdit() throws Exception {
    open(xls("book.xls"));
    edit("C1", "고친 값");
    assertEquals("C1 · 고친 값", label());
    // The first edit marks the document modified, and the status line switches to the modified
    // message.
    assertTrue(activity.document.modified);
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.edit_modified),
        activity.statusView.getText().toString());
    // Text typed over the number makes C1 a text cell, so the model lists it in textCells.
    assertTrue(table().model.textCells.contains("C1"));
    File copy = folder.newFile("copy.xls");
    Intent picker = saveCopy(copy);
    assertEquals("application/vnd.ms-excel", picker.getType());
    // The suggested name is the original base name with a fixed suffix added before the same
    // extension.
    assertEquals("book_수정본.xls", picker.getStringExtra(Intent.EXTRA_TITLE));
    try (HSSFWorkbook saved = new HSSFWorkbook(new FileInputStream(copy))) {
      // POI reads the copy back: row 0 cell 2 is C1, now a string, and A1's style still points at
      // a bold font, so untouched styles survive the save.
      assertEquals("고친 값", saved.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
      assertTrue(saved.getFontAt(saved.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
    }
    // A save the app refuses (mode 3) leaves the file chosen for it as it was.
    long length = copy.length();
    activity.exportDocument(3);
    Intent refused = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(refused, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
    settle();
    // An unchanged length is the check that the refused save wrote nothing into the chosen file.
    assertEquals(length, copy.length());
    // Reopening replaces activity, so the assertions below read the saved copy.
    open(copy);
    assertEquals("고친 값", shown("C1"));
    assertEquals("2024-01-01", shown("A2"));
  }

  @Test
  public void anEditedXlsxCellIsSavedAsACopyThatReopensWithTheEdit() throws Exception {
    open(xlsx("book.xlsx", Map.of()));
    // The text has angle brackets and a trailing space, so the XLSX writer must escape markup and
    // keep the space for the reopened copy to match exactly.
    edit("C1", "<고친 값> ");
    assertEquals("C1 · <고친 값> ", label());
    File copy = folder.newFile("copy.xlsx");
    Intent picker = saveCopy(copy);
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", picker.getType());
    assertEquals("book_수정본.xlsx", picker.getStringExtra(Intent.EXTRA_TITLE));
    open(copy);
    assertEquals("<고친 값> ", shown("C1"));
    assertEquals("Name", shown("A1"));
    // A1's fill survives, so the copy keeps the style sheet and the cell's style index.
    assertEquals(0xFFFFFF00, (int) table().model.styleAt("A1").fillColor);
    // C2 still shows its cached 2469 although C1 is now text, so the formula result is not
    // recalculated from the edit.
    assertEquals("2469", shown("C2"));
  }

  @Test
  public void aFormulaCellIsNotOpenedForEditingInEitherFormat() throws Exception {
    // The same checks run on both formats; each open replaces activity.
    for (File file : new File[] {xls("book.xls"), xlsx("book.xlsx", Map.of())}) {
      open(file);
      Dialog before = ShadowDialog.getLatestDialog();
      // A 600 ms press, long enough to edit an ordinary cell, opens no dialog on the formula cell
      // but still selects it.
      touch("C2", 600);
      assertSame(before, ShadowDialog.getLatestDialog());
      assertTrue(label(), label().startsWith("C2 · "));
      // Nor does the document take a value for it, or for a sheet's header row.
      int index = table().grid.getCell(2, 2).index;
      String value = activity.document.cells.get(index).value;
      // These calls bypass the dialog, so they show the refusal is kept by the document model
      // itself, not only by the touch handling.
      activity.document.setCellValue(index, "x");
      activity.document.setCellValue(0, "x");
      assertEquals(value, activity.document.cells.get(index).value);
      assertFalse(activity.document.modified);
    }
  }

  @Test
  public void xlsxConditionalFormatsHiddenRowsPicturesAndTextBoxesReachTheGrid() throws Exception {
    Map<String, String> parts = new LinkedHashMap<>();
    // This sheet1 replaces the base one; C1 and C3 both point at shared string 0, so their text
    // repeats.
    parts.put("xl/worksheets/sheet1.xml", "<worksheet " + MAIN + "><sheetData>"
        + "<row r=\"1\"><c r=\"A1\"><v>5</v></c><c r=\"B1\"><v>50</v></c><c r=\"C1\" t=\"s\"><v>0</v></c></row>"
        + "<row r=\"2\" hidden=\"1\"><c r=\"A2\"><v>7</v></c></row>"
        + "<row r=\"3\" ht=\"30\"><c r=\"A3\"><v>50</v></c><c r=\"C3\" t=\"s\"><v>0</v></c></row>"
        + "<row r=\"8\"><c r=\"A8\"><v>1</v></c></row></sheetData>"
        + "<conditionalFormatting sqref=\"A1:B3\"><cfRule type=\"cellIs\" dxfId=\"0\" priority=\"2\" operator=\"greaterThan\">"
        + "<formula>10</formula></cfRule></conditionalFormatting>"
        + "<conditionalFormatting sqref=\"C1:C3\"><cfRule type=\"duplicateValues\" dxfId=\"1\" priority=\"1\"/>"
        + "</conditionalFormatting><drawing r:id=\"rId1\"/></worksheet>");
    // The sheet's rels link its rId1 to the drawing, and the drawing's own rels link its rId1 to
    // the image, so each rId is resolved within its own part.
    parts.put("xl/worksheets/_rels/sheet1.xml.rels", rels("<Relationship Id=\"rId1\" Type=\"" + REL
        + "drawing\" Target=\"../drawings/drawing1.xml\"/>"));
    parts.put("xl/drawings/_rels/drawing1.xml.rels", rels("<Relationship Id=\"rId1\" Type=\"" + REL
        + "image\" Target=\"../media/image1.png\"/>"));
    // The empty text is replaced by the red PNG when xlsx writes the zip.
    parts.put("xl/media/image1.png", "");
    String xdr = "xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" "
        + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
    // The one-cell anchor sits at column 3, row 0, that is D1, sized 952500 by 476250 EMU, 100 by
    // 50 px at 9525 EMU per pixel. The two-cell anchor runs from B5 to the top left of D8,
    // covering B5:C7, with a 19050 EMU (1.5 pt) blue outline and a 14 pt label.
    parts.put("xl/drawings/drawing1.xml", "<xdr:wsDr " + xdr + " xmlns:r=\"" + REL.substring(0, REL.length() - 1)
        + "\"><xdr:oneCellAnchor><xdr:from><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>0</xdr:row>"
        + "<xdr:rowOff>0</xdr:rowOff></xdr:from><xdr:ext cx=\"952500\" cy=\"476250\"/><xdr:pic><xdr:blipFill>"
        + "<a:blip r:embed=\"rId1\"/></xdr:blipFill></xdr:pic><xdr:clientData/></xdr:oneCellAnchor>"
        + "<xdr:twoCellAnchor><xdr:from><xdr:col>1</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>4</xdr:row>"
        + "<xdr:rowOff>0</xdr:rowOff></xdr:from><xdr:to><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff>"
        + "<xdr:row>7</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to><xdr:sp><xdr:spPr><a:prstGeom prst=\"rect\"/>"
        + "<a:noFill/><a:ln w=\"19050\"><a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill></a:ln></xdr:spPr>"
        + "<xdr:txBody><a:bodyPr anchor=\"ctr\"/><a:p><a:pPr algn=\"ctr\"/><a:r><a:rPr sz=\"1400\"/><a:t>메모</a:t>"
        + "</a:r></a:p></xdr:txBody></xdr:sp><xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>");
    open(xlsx("rules.xlsx", parts));
    Sheet sheet = table().model;
    // Numbers above 10 in A1:B3 turn green; the text repeated in C1:C3 takes the second rule's font.
    assertNull(sheet.styleAt("A1").fillColor);
    assertEquals(0xFF00FF00, (int) sheet.styleAt("B1").fillColor);
    assertEquals(0xFF00FF00, (int) sheet.styleAt("A3").fillColor);
    // C3 repeats C1's text, so the duplicate rule's dxf 1 sets only the font colour and adds no
    // fill.
    assertEquals(0xFFFF00FF, (int) sheet.styleAt("C3").fontColor);
    assertNull(sheet.styleAt("C3").fillColor);
    // The pixel check proves the rule's fill is painted, not only stored in the style.
    assertEquals(0xFF00FF00, pixel("B1"));
    // The hidden row takes no height, row 3 its own 30 pt.
    assertEquals(0f, table().rowY[2] - table().rowY[1], 0f);
    // 30 pt at 4/3 px per point gives 40 px.
    assertEquals(40f, sheet.rowHeight(3), 0f);
    // The picture spans 100 x 50 px from D1; the text box B5:C7 with its blue outline.
    assertEquals(1, sheet.images.size());
    // The grid widens to take in the picture anchored in column D, beyond the last filled column
    // C.
    assertEquals(4, table().grid.maxColumn);
    // The width is kept in EMU, not converted to pixels.
    assertEquals(952500, sheet.images.get(0).width);
    assertEquals(1, sheet.textBoxes.size());
    assertEquals("메모", sheet.textBoxes.get(0).text);
    assertEquals(0xFF0000FF, sheet.textBoxes.get(0).strokeColor);
    // Red at D1's top edge shows the PNG was decoded and drawn; the cache then holds that bitmap
    // keyed by the image.
    assertEquals(Color.RED, pixel("D1"));
    assertNotNull(table().bitmapCache.get(sheet.images.get(0)));
  }

  @Test
  public void xlsSheetRangesAndRowSpansFollowTheirRecords() throws Exception {
    try (HSSFWorkbook book = new HSSFWorkbook()) {
      book.createSheet("First Sheet");
      book.createSheet("Last Sheet");
      // checkExternSheet(0, 1) registers an extern-sheet entry spanning sheets 0 to 1 and returns
      // its index; the names contain spaces, and the expected prefix is quoted.
      int range = book.getInternalWorkbook().checkExternSheet(0, 1);
      assertEquals("'First Sheet:Last Sheet'!total", BinaryPsdUtils.formatReference(book, range, "total"));
      // Cells at columns 3 and 4 give their row the span 3 to 5 (last exclusive).
      InternalSheet records = InternalSheet.createSheet();
      for (int column = 3; column <= 4; column++) {
        NumberRecord cell = new NumberRecord();
        cell.setColumn((short) column);
        records.addValueRecord(0, cell);
      }
      // getLastCol is one past the last cell, so last column 4 gives 5.
      assertEquals(5, ((RowRecord) new SheetCells(book, records).rows.get(0)).getLastCol());
    }
  }

  @Test
  public void numberFormatsFollowTheCellsFormatCode() {
    // Each row is value, format code, expected text. Traces: 0.0, divides by 1000 per trailing
    // comma, 1234567 to 1234.567, then 1234.6; [h]:mm counts elapsed hours, 1.5 days to 36:00;
    // 45292.75 has 0.75 of a day, 18:00, so 6:00 PM; 0.00;(0.00) uses its second section for -3;
    // the third section of 0;-0;… serves zero; ;;; leaves every section empty; an empty code
    // rounds away binary noise like General.
    String[][] cases = {
        {"1234.5", "#,##0", "1,235"}, {"0.256", "0.0%", "25.6%"}, {"-3", "0.00;(0.00)", "(3.00)"},
        {"0", "0;-0;\"없음\"", "없음"}, {"1234567", "0.0,", "1234.6"}, {"12345", "0.00E+00", "1.23E+04"},
        {"5000", "[$₩-412]#,##0", "₩5,000"}, {"0.1", "General", "0.1"}, {"0.30000000000000004", "", "0.3"},
        {"45292.75", "yyyy\"년\" m\"월\" d\"일\"", "2024년 1월 1일"}, {"45292.75", "h:mm AM/PM", "6:00 PM"},
        {"1.5", "[h]:mm", "36:00"}, {"45292", "mmm d", "1월 1"}, {"7", ";;;", ""}, {"1234567", "#,##0,", "1,235"},
    };
    // The format code doubles as the failure message; -1 passes no built-in format id, so the code
    // alone decides.
    for (String[] c : cases)
      assertEquals(c[1], c[2], NumberFormatter.formatNumber(Double.parseDouble(c[0]), c[1], -1));
    // Built-in format 14 shows the ISO date whatever its code says.
    assertEquals("2024-01-01", NumberFormatter.formatNumber(45292, "m/d/yy", 14));
    // Infinity comes out as Java's own text for it, not through the format code.
    assertEquals("Infinity", NumberFormatter.formatNumber(Double.POSITIVE_INFINITY, "0", -1));
  }
}
