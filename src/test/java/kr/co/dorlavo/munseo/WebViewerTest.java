/*
 * Checks the DOCX document model and the HWP and DOCX web viewers from the Java side, using
 * WebFixtures to open files and to answer the viewers' scripts. The HWP and DOCX opening helpers
 * each create a file in a fresh temporary folder and open it through a view intent. Time-based
 * behaviour is driven by advancing the main looper with idle(), and script results are handed back
 * by hand with answer(), so each step of page turning and print polling can be checked in order.
 */
package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.REFUSED;
import static kr.co.dorlavo.munseo.WebFixtures.answer;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static kr.co.dorlavo.munseo.WebFixtures.lastScript;
import static kr.co.dorlavo.munseo.WebFixtures.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import app.document.DocxDocument;
import app.pdfview.DocumentUtils;
import app.pdfview.DocxPageTurner;
import app.pdfview.DocxWebView;
import app.pdfview.LocalWebView;
import app.pdfview.RhwpPageTurner;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The DOCX document and the web viewers for DOCX and HWP (issue 7), on their Java side. */
@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void resetLanguage() {
    // One test sets the language to "en"; clearing it keeps later tests on the default texts.
    DocumentUtils.language = null;
  }

  private MainActivity openDocx() throws Exception {
    // Two paragraphs give two cells, and the text list later shows two rows.
    return WebFixtures.open(WebFixtures.docx(folder.newFile("edit.docx"), "첫 문단", "둘째 문단"));
  }

  private MainActivity openHwp() throws Exception {
    return WebFixtures.open(WebFixtures.hwp(folder.newFile("view.hwp"), "한글 문단"));
  }

  private static void idle(int millis) {
    // Advances the main looper's clock, running any tasks posted with a delay up to that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static String shown(MainActivity activity) {
    // A ListView is reported as "list of N" with N its adapter count; any other view is reported
    // by its simple class name.
    return activity.contentFrame.getChildAt(0) instanceof ListView list
        ? "list of " + list.getAdapter().getCount() : activity.contentFrame.getChildAt(0).getClass().getSimpleName();
  }

  @Test
  public void docxOpensEditsAndSaves() throws Exception {
    MainActivity activity = openDocx();
    DocxDocument document = (DocxDocument) activity.document;
    // The second cell's reference carries the 1-based number 2, and its value is the paragraph
    // text.
    assertEquals("문단 2 둘째 문단", document.cells.get(1).reference + " " + document.cells.get(1).value);
    assertEquals("DocxWebView", shown(activity));

    document.setCellValue(1, "고친 문단");
    assertTrue(document.modified);

    new ViewerActionTask(activity, 17).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The suggested name keeps the base "edit" and the ".docx" extension, with a suffix added
    // between them.
    assertEquals("edit_수정본.docx", picker.getStringExtra(Intent.EXTRA_TITLE));
    File saved = new File(folder.getRoot(), "saved.docx");
    // Returning a file URI as the picker result makes the app write the edited document there;
    // rereading it shows only the second paragraph changed.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
    AppStart.settle(activity);
    DocxDocument reread = new DocxDocument(saved, "saved.docx");
    assertEquals("첫 문단", reread.cells.get(0).value);
    assertEquals("고친 문단", reread.cells.get(1).value);
  }

  @Test
  public void hwpViewerRoutesAndZoom() throws Exception {
    MainActivity activity = openHwp();
    LocalWebView view = activity.hwpView;
    assertEquals(WebFixtures.HOST + "/rhwp/viewer.html", shadowOf(view).getLastLoadedUrl());
    // The viewer page is served with a language meta tag inserted right after the opening head
    // tag.
    assertTrue(get(view, "/rhwp/viewer.html").contains("<head><meta name=\"munseo-ui-language\" content=\"ko\">"));
    // When the page finishes, the app pushes the same language to the page's script.
    shadowOf(view).getWebViewClient().onPageFinished(view, WebFixtures.HOST + "/rhwp/viewer.html");
    assertEquals("window.setUiLanguage?.('ko')", lastScript(view));
    assertTrue(get(view, "/rhwp/rhwp_bg.wasm").startsWith("200 application/wasm "));
    // Under /rhwp only known assets are served; any other path there is refused with 403, and so
    // is the same path on another host.
    assertEquals(REFUSED, get(view, "/rhwp/notes.txt"));
    // The document itself is served from the activity's cached copy as octet-stream.
    assertEquals(WebFixtures.served("application/octet-stream", activity.cachedFile), get(view, "/document/current"));
    assertTrue(get(view, "/print/text-proof.js").startsWith("200 text/javascript "));
    assertEquals(REFUSED, get(view, "/print/hwp.js"));
    assertEquals(REFUSED, get(view, "https://example.com/rhwp/viewer.html"));

    // Reset zoom divides by zoom, so it starts at 1 and then follows the scale per density.
    assertEquals(1f, view.zoom, 0f);
    float density = activity.getResources().getDisplayMetrics().density;
    // The zoom is the new scale divided by the density: density * 2 / density gives 2.
    shadowOf(view).getWebViewClient().onScaleChanged(view, density, density * 2);
    assertEquals(2f, view.zoom, 0.001f);
  }

  @Test
  public void docxViewerRoutesAndLanguage() throws Exception {
    MainActivity activity = openDocx();
    DocxWebView view = activity.docxView;
    assertEquals(WebFixtures.HOST + "/docx/viewer.html", shadowOf(view).getLastLoadedUrl());
    assertTrue(get(view, "/docx/docx-preview.min.js").startsWith("200 text/javascript "));
    assertEquals(REFUSED, get(view, "/docx/rhwp.js"));
    assertEquals(WebFixtures.served("application/octet-stream", activity.cachedFile), get(view, "/document/current"));
    assertEquals(REFUSED, get(view, "/rhwp/viewer.html"));

    DocumentUtils.language = "en";
    assertTrue(get(view, "/docx/viewer.html").contains("<head><meta name=\"munseo-ui-language\" content=\"en\">"));
    shadowOf(view).getWebViewClient().onPageFinished(view, WebFixtures.HOST + "/docx/viewer.html");
    assertEquals("window.setUiLanguage?.('en')", lastScript(view));
  }

  @Test
  public void viewersSwitchOffAndFallBackToTextListOnCrash() throws Exception {
    MainActivity activity = openHwp();
    LocalWebView hwpView = activity.hwpView;
    new ViewerActionTask(activity, 13).run();
    assertEquals("list of 1", shown(activity));
    // A second run brings back the same view instance rather than a new one.
    new ViewerActionTask(activity, 13).run();
    assertSame(hwpView, activity.contentFrame.getChildAt(0));
    // Returning true reports the crash as handled; the app then destroys the view, clears its
    // field and falls back to the text list.
    assertTrue(shadowOf(hwpView).getWebViewClient().onRenderProcessGone(hwpView, null));
    assertTrue(activity.hwpView == null && shadowOf(hwpView).wasDestroyCalled());
    assertEquals("list of 1", shown(activity));
    assertEquals(str(R.string.webview_disabled), activity.statusView.getText().toString());

    activity = openDocx();
    DocxWebView docxView = activity.docxView;
    new ViewerActionTask(activity, 14).run();
    assertEquals("list of 2", shown(activity));
    // The DOCX side uses its own status texts for the switch to the list and for the crash.
    assertEquals(str(R.string.reader_reflow_enabled), activity.statusView.getText().toString());
    new ViewerActionTask(activity, 14).run();
    assertSame(docxView, activity.contentFrame.getChildAt(0));
    assertTrue(shadowOf(docxView).getWebViewClient().onRenderProcessGone(docxView, null));
    assertNull(activity.docxView);
    assertEquals("list of 2", shown(activity));
    assertEquals(str(R.string.reader_webview_disabled), activity.statusView.getText().toString());
  }

  @Test
  public void pageTurnsReachThePageAndTheCounterIsRead() throws Exception {
    MainActivity activity = openHwp();
    LocalWebView hwpView = activity.hwpView;
    // A turn evaluates the page script at once; 100 ms later the page counter is read back.
    activity.turnPage(1);
    assertEquals("window.turnDocumentPage?.(1)", lastScript(hwpView));
    idle(100);
    assertEquals("document.getElementById('counter')?.textContent || ''", lastScript(hwpView));
    answer(hwpView, "\"2 / 3\"");
    assertEquals("2 / 3", activity.pageBar.messageView.getText().toString());
    // A counter such as "2 / 3" is shown in the bar and enables both turn buttons.
    assertTrue(activity.pageBar.leftButton.isEnabled() && activity.pageBar.rightButton.isEnabled());
    // A swipe turns the same way and reads the counter again.
    new RhwpPageTurner(hwpView, 0).run();
    assertEquals("window.turnDocumentPage?.(-1)", lastScript(hwpView));
    idle(100);
    // An empty counter disables both buttons; an answer that is not JSON shows the preparing text.
    answer(hwpView, "\"\"");
    assertFalse(activity.pageBar.leftButton.isEnabled() || activity.pageBar.rightButton.isEnabled());
    answer(hwpView, "not json");
    assertEquals(str(R.string.document_preparing), activity.pageBar.messageView.getText().toString());

    activity = openDocx();
    // The DOCX turner reads the reader position instead of an HWP-style counter.
    new DocxPageTurner(activity.docxView, 1).run();
    assertEquals("window.turnDocumentPage?.(1)", lastScript(activity.docxView));
    idle(100);
    assertEquals("window.readerPosition?.() || ''", lastScript(activity.docxView));
  }

  @Test
  public void docxPrintPollsRenderReady() throws Exception {
    MainActivity activity = openDocx();
    DocxWebView view = activity.docxView;
    activity.document.modified = true;
    new ViewerActionTask(activity, 15).run();
    // A modified document gets a dialog and no script, so nothing is evaluated in the view.
    assertEquals(str(R.string.document_print_unsaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertNull(lastScript(view));

    activity.document.modified = false;
    new ViewerActionTask(activity, 15).run();
    assertEquals("document.documentElement.dataset.renderReady || ''", lastScript(view));
    // A "true" answer stops the polling at once with its status text.
    answer(view, "\"true\"");
    assertEquals(str(2131296411), activity.statusView.getText().toString());

    // Not ready: polled again every 500 ms; the 40th empty answer gives up.
    new ViewerActionTask(activity, 15).run();
    // Polls 1 to 39 are answered empty, each followed by a 500 ms wait, and the status stays on
    // preparing; the 40th empty answer below ends it with a status and a toast.
    for (int poll = 1; poll < 40; poll++) {
      answer(view, "\"\"");
      idle(500);
    }
    assertEquals(str(R.string.preparing_print), activity.statusView.getText().toString());
    answer(view, "\"\"");
    idle(500);
    assertEquals(str(2131296413), activity.statusView.getText().toString());
    assertEquals(str(2131296414), ShadowToast.getTextOfLatestToast());

    new ViewerActionTask(activity, 15).run();
    activity.statusView.setText("");
    // An "error" answer ends the wait with the same status text as giving up after 40 polls.
    answer(view, "\"error\"");
    assertEquals(str(2131296413), activity.statusView.getText().toString());
  }
}
