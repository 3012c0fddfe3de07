/*
 * Exercises text documents opened by calling openDocument on an already started activity: lines
 * become rows of a ListView through rowAdapter, a long press edits one row, and menu actions save
 * a copy or a PDF through the create-document picker. Files are written from raw bytes into a
 * temporary folder, so encodings, a byte order mark and mixed line ends are exact. The save helper
 * checks that the activity stays busy, with its menu disabled, from the picker's answer until the
 * work settles.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.document.DocumentCell;
import app.document.DocumentModel;
import app.pdfview.DocumentUtils;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Text documents (txt, csv, md, tsv): the text list, editing a line, saving a copy and a PDF. */
@RunWith(RobolectricTestRunner.class)
public class TextDocumentTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The UTF-8 byte order mark, written ahead of a file's text so the save can be checked to write
   * it back.
   */
  static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

  MainActivity activity;

  /**
   * Unlike the spreadsheet tests, the activity starts empty and the document is opened afterwards;
   * settle lets the opening finish before assertions.
   */
  MainActivity open(File file) throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.openDocument(AppStart.contentUri(file));
    AppStart.settle(activity);
    return activity;
  }

  /**
   * Writes the byte arrays back to back, so a BOM and the text can be passed separately.
   */
  File write(String name, byte[]... parts) throws IOException {
    File file = folder.newFile(name);
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      for (byte[] part : parts) out.write(part);
    }
    return file;
  }

  static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** The text list, laid out so its rows exist as child views. */
  ListView list() {
    // Measured and laid out by hand at 400 by 800, because without a layout pass a ListView has no
    // row views for getChildAt to return.
    ListView list = (ListView) activity.contentFrame.getChildAt(0);
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 800);
    return list;
  }

  /** Long-presses the list's row, types the text into the edit dialog and confirms it. */
  void edit(int row, String text) throws Exception {
    // Row numbers are child positions, which match adapter positions while the list sits
    // unscrolled at the top.
    assertTrue(list().getChildAt(row).performLongClick());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.settle(activity);
  }

  /** Runs a menu action that opens the create-document picker and answers it with the Uri. */
  Intent save(int action, Uri target) throws Exception {
    new ViewerActionTask(activity, action).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Between the answer and settle the save has not finished, so the activity must report busy
    // and block the menu meanwhile.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
    assertTrue(activity.busy);
    assertFalse(activity.menuButton.isEnabled());
    AppStart.settle(activity);
    assertFalse(activity.busy);
    assertTrue(activity.menuButton.isEnabled());
    return picker;
  }

  @Test
  public void opensEveryLineAsARow() throws Exception {
    // \n\n yields an empty line and \r\n counts as one line end, giving four rows: the first line,
    // an empty line, second and last.
    open(write("메모.txt", utf8("첫째 줄\n\nsecond\r\nlast")));
    assertEquals("메모.txt", activity.titleView.getText().toString());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.element_pages, 4), activity.statusView.getText().toString());
    ListView list = list();
    assertSame(activity.rowAdapter, list.getAdapter());
    assertEquals(4, list.getAdapter().getCount());
    View row = activity.rowAdapter.getView(0, null, list);
    TextView label = (TextView) ((ViewGroup) row).getChildAt(0);
    TextView body = (TextView) ((ViewGroup) row).getChildAt(1);
    assertEquals("줄 1", label.getText().toString());
    assertEquals(View.GONE, label.getVisibility());
    assertEquals("첫째 줄", body.getText().toString());
    // The empty second line is shown as a single space.
    assertEquals(" ", ((TextView) ((ViewGroup) activity.rowAdapter.getView(1, null,
        list)).getChildAt(1)).getText().toString());
    assertEquals("last", activity.document.cells.get(3).value);
  }

  @Test
  public void zoomChangesTheListFontBetween12And30() throws Exception {
    open(write("a.md", utf8("# title")));
    // Action 20 zooms in and action 9 zooms out, changing the rows' font size.
    ViewerActionTask zoomIn = new ViewerActionTask(activity, 20);
    ViewerActionTask zoomOut = new ViewerActionTask(activity, 9);
    zoomIn.run();
    assertEquals(20f, activity.rowAdapter.textSize, 0f);
    // Ten more steps reach the 30 ceiling and twenty steps out reach the 12 floor, whatever the
    // step size.
    for (int i = 0; i < 10; i++) zoomIn.run();
    assertEquals(30f, activity.rowAdapter.textSize, 0f);
    for (int i = 0; i < 20; i++) zoomOut.run();
    assertEquals(12f, activity.rowAdapter.textSize, 0f);
    TextView body = (TextView) ((ViewGroup) activity.rowAdapter.getView(0, null,
        list())).getChildAt(1);
    // A new row view takes the current size in sp, which scaledDensity turns into pixels.
    assertEquals(12f * activity.getResources().getDisplayMetrics().scaledDensity,
        body.getTextSize(), 0.01f);
  }

  @Test
  public void editedLineIsSavedAsACopyKeepingBomAndLineEnds() throws Exception {
    // The file has a BOM and mixed \r\n and \n ends; the saved copy must keep every byte except
    // the edited row.
    open(write("표.csv", BOM, utf8("a,b\r\n가,나\nlast")));
    edit(1, "다,라");
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.edit_modified), activity.statusView.getText().toString());
    assertTrue(activity.document.modified);
    assertEquals("다,라", ((DocumentCell) list().getAdapter().getItem(1)).value);

    File copy = folder.newFile("copy.csv");
    Intent picker = save(17, Uri.fromFile(copy));
    assertEquals("text/csv", picker.getType());
    assertEquals("표_수정본.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
    // Expected bytes: the BOM, then the text with row 1 replaced and its line ends unchanged.
    byte[] expected = new byte[BOM.length + utf8("a,b\r\n다,라\nlast").length];
    System.arraycopy(BOM, 0, expected, 0, 3);
    System.arraycopy(utf8("a,b\r\n다,라\nlast"), 0, expected, 3, expected.length - 3);
    assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.save_done_status), activity.statusView.getText().toString());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.save_done_toast), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void savesTheLinesAsAPdf() throws Exception {
    open(write("notes.v2.txt", utf8("한글 첫 줄\n\nsecond line\n")));
    // Row 2 is the third line, second line; the PDF must hold the edited text, not the old one.
    edit(2, "고친 줄");
    File pdf = folder.newFile("out.pdf");
    Intent picker = save(18, Uri.fromFile(pdf));
    assertEquals("application/pdf", picker.getType());
    // The name has two dots, and only the last extension is replaced.
    assertEquals("notes.v2.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      String text = new PDFTextStripper().getText(document);
      // Besides its lines, the PDF text includes the file name.
      assertTrue(text, text.contains("notes.v2.txt"));
      assertTrue(text, text.contains("한글 첫 줄"));
      assertTrue(text, text.contains("고친 줄"));
      assertFalse(text, text.contains("second line"));
    }
  }

  @Test
  public void unchangedEditLeavesTheDocumentUnmodified() throws Exception {
    open(write("a.tsv", utf8("x\ty")));
    // Confirming the same text is no change, so modified stays false.
    edit(0, "x\ty");
    assertFalse(activity.document.modified);
  }

  @Test
  public void noEditWhileBusyOrAfterTheDocumentChanged() throws Exception {
    open(write("a.txt", utf8("one\ntwo")));
    Dialog before = ShadowDialog.getLatestDialog();
    activity.busy = true;
    // While busy, a long press opens no editor.
    list().getChildAt(0).performLongClick();
    assertSame(before, ShadowDialog.getLatestDialog());
    activity.busy = false;

    DocumentModel first = activity.document;
    list().getChildAt(0).performLongClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText("late");
    // Another document replaces activity.document while the first dialog is still open; confirming
    // afterwards must change neither document.
    activity.openDocument(AppStart.contentUri(write("b.txt", utf8("other"))));
    AppStart.settle(activity);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs anything the click posted before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("one", first.cells.get(0).value);
    assertFalse(first.modified);
    assertEquals("other", activity.document.cells.get(0).value);
  }

  @Test
  public void failedSaveShowsTheErrorDialog() throws Exception {
    open(write("a.txt", utf8("one")));
    edit(0, "two");
    Uri target = Uri.parse("content://kr.co.dorlavo.test/full");
    // The registered stream throws on every write, so the save fails while writing, with the
    // message disk full.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, new OutputStream() {
      @Override public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    });
    save(17, target);
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.save_failed), shadowOf(error).getTitle().toString());
    assertEquals("disk full", shadowOf(error).getMessage().toString());
    // A failed save shows only the error dialog, with no success toast.
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  /** The open error's dialog message for a file of these bytes. */
  String refusal(String name, byte[] data) throws Exception {
    open(write(name, data));
    // A refused file leaves no document, and the dialog is titled with the open error.
    assertNull(activity.document);
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.open_error),
        shadowOf(error).getTitle().toString());
    return shadowOf(error).getMessage().toString();
  }

  @Test
  public void refusesTextThatIsNotUtf8AndOtherTypes() throws Exception {
    // EUC-KR bytes for Korean text are not valid UTF-8, so the .txt is refused with the UTF-8
    // message; the .doc and .rtf files get their own messages.
    assertEquals("UTF-8로 저장된 텍스트 문서만 열 수 있습니다.",
        refusal("euc.txt", "한글".getBytes("EUC-KR")));
    assertTrue(refusal("old.doc", utf8("x")).startsWith("오래된 .doc 형식은"));
    assertEquals("지원하지 않는 문서 형식입니다: rtf", refusal("a.rtf", utf8("{\\rtf1}")));
  }
}
