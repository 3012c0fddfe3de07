package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.HOST;
import static kr.co.dorlavo.munseo.WebFixtures.answer;
import static kr.co.dorlavo.munseo.WebFixtures.client;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import app.document.DocxDocument;
import app.document.HwpDocument;
import app.pdfview.DocumentUtils;
import app.pdfview.DocxPageTurner;
import app.pdfview.DocxWebView;
import app.pdfview.LocalWebView;
import app.pdfview.RhwpPageTurner;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;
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
    DocumentUtils.language = null;
  }

  private static String text(MainActivity activity, int id) {
    return DocumentUtils.getLocalizedString(activity, id);
  }

  private static String lastScript(WebView view) {
    return shadowOf(view).getLastEvaluatedJavascript();
  }

  @SuppressWarnings("unchecked")
  private static void answerScript(WebView view, String json) {
    ((ValueCallback<String>) shadowOf(view).getLastEvaluatedJavascriptCallback()).onReceiveValue(json);
  }

  private MainActivity openDocx() throws Exception {
    return WebFixtures.open(WebFixtures.docx(folder.newFile("edit.docx"), "첫 문단", "둘째 문단"));
  }

  @Test
  public void docxOpensEditsAndSaves() throws Exception {
    MainActivity activity = openDocx();
    DocxDocument document = (DocxDocument) activity.document;
    assertEquals(2, document.cells.size());
    assertEquals("문단 2", document.cells.get(1).reference);
    assertEquals("둘째 문단", document.cells.get(1).value);
    assertSame(activity.readerWebView, activity.contentFrame.getChildAt(0));

    activity.editCell(document, 1, document.cells.get(1));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText("고친 문단");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(document.modified);

    new ViewerActionTask(activity, 17).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("edit_수정본.docx", picker.getStringExtra(Intent.EXTRA_TITLE));
    File saved = new File(folder.getRoot(), "saved.docx");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
    AppStart.settle(activity);

    DocxDocument reread = new DocxDocument(saved, "saved.docx");
    assertEquals("첫 문단", reread.cells.get(0).value);
    assertEquals("고친 문단", reread.cells.get(1).value);
    try (ZipFile zip = new ZipFile(saved)) {
      assertTrue(zip.getEntry("[Content_Types].xml") != null);
    }
  }

  @Test
  public void hwpViewerRoutes() throws Exception {
    File file = WebFixtures.hwp(folder.newFile("routes.hwp"), "한글 문단");
    MainActivity activity = WebFixtures.open(file);
    LocalWebView view = activity.webView;
    assertEquals(HOST + "/rhwp/viewer.html", shadowOf(view).getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled());
    assertFalse(view.getSettings().getAllowFileAccess());
    // Reset zoom divides by zoom, so it starts at 1 and follows the scale per density.
    assertEquals(1f, view.zoom, 0f);
    float density = activity.getResources().getDisplayMetrics().density;
    client(view).onScaleChanged(view, density, density * 2);
    assertEquals(2f, view.zoom, 0.001f);

    assertTrue(answer(get(view, HOST + "/rhwp/viewer.html"))
        .contains("<head><meta name=\"munseo-ui-language\" content=\"ko\">"));
    client(view).onPageFinished(view, HOST + "/rhwp/viewer.html");
    assertEquals("window.setUiLanguage?.('ko')", lastScript(view));
    assertTrue(answer(get(view, HOST + "/rhwp/rhwp.js")).startsWith("200 text/javascript "));
    assertEquals(200, get(view, HOST + "/rhwp/rhwp_bg.wasm").getStatusCode());
    assertEquals("application/wasm", get(view, HOST + "/rhwp/rhwp_bg.wasm").getMimeType());
    assertEquals("403 text/plain ", answer(get(view, HOST + "/rhwp/notes.txt")));
    assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()),
        get(view, HOST + "/document/current").getData().readAllBytes()));
    assertEquals("200 application/json " + ((HwpDocument) activity.document).getProofJson(),
        answer(get(view, HOST + "/document/reflow.json")));
    assertEquals("403 text/plain ", answer(get(view, HOST + "/document/other")));
    assertTrue(answer(get(view, HOST + "/print/text-proof.js")).startsWith("200 text/javascript "));
    assertEquals("403 text/plain ", answer(get(view, HOST + "/print/hwp.js")));
    assertEquals("403 text/plain ", answer(get(view, HOST + "/docx/viewer.html")));
    assertEquals("403 text/plain ", answer(get(view, "http://appassets.androidplatform.net/rhwp/viewer.html")));
    assertEquals("403 text/plain ", answer(get(view, "https://example.com/rhwp/viewer.html")));
    assertFalse(client(view).shouldOverrideUrlLoading(view, WebFixtures.request(HOST + "/rhwp/viewer.html")));
    assertTrue(client(view).shouldOverrideUrlLoading(view, WebFixtures.request("https://example.com/")));
  }

  @Test
  public void docxViewerRoutesAndLanguage() throws Exception {
    MainActivity activity = openDocx();
    DocxWebView view = activity.readerWebView;
    assertEquals(HOST + "/docx/viewer.html", shadowOf(view).getLastLoadedUrl());
    assertTrue(answer(get(view, HOST + "/docx/docx-preview.min.js")).startsWith("200 text/javascript "));
    assertEquals(200, get(view, HOST + "/docx/jszip.min.js").getStatusCode());
    assertEquals("403 text/plain ", answer(get(view, HOST + "/docx/rhwp.js")));
    assertTrue(java.util.Arrays.equals(Files.readAllBytes(activity.cachedFile.toPath()),
        get(view, HOST + "/document/current").getData().readAllBytes()));
    assertEquals("200 application/json []", answer(get(view, HOST + "/document/reflow.json")));
    assertEquals("403 text/plain ", answer(get(view, HOST + "/rhwp/viewer.html")));
    assertEquals("403 text/plain ", answer(get(view, "file:///android_asset/docx/viewer.html")));

    // The language reaches the page twice: in the meta tag and through setUiLanguage after load.
    DocumentUtils.language = "en";
    assertTrue(answer(get(view, HOST + "/docx/viewer.html"))
        .contains("<head><meta name=\"munseo-ui-language\" content=\"en\">"));
    client(view).onPageFinished(view, HOST + "/docx/viewer.html");
    assertEquals("window.setUiLanguage?.('en')", lastScript(view));
  }

  @Test
  public void rendererCrashFallsBackToTextList() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.hwp(folder.newFile("crash.hwp"), "문단"));
    LocalWebView hwpView = activity.webView;
    assertTrue(client(hwpView).onRenderProcessGone(hwpView, null));
    assertNull(activity.webView);
    assertTrue(shadowOf(hwpView).wasDestroyCalled());
    assertTrue(activity.contentFrame.getChildAt(0) instanceof ListView);
    assertEquals(text(activity, R.string.webview_disabled), activity.statusView.getText().toString());

    activity = openDocx();
    DocxWebView docxView = activity.readerWebView;
    assertTrue(client(docxView).onRenderProcessGone(docxView, null));
    assertNull(activity.readerWebView);
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(text(activity, R.string.reader_webview_disabled), activity.statusView.getText().toString());
  }

  @Test
  public void viewerTogglesSwitchToTextListAndBack() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.hwp(folder.newFile("toggle.hwp"), "문단"));
    new ViewerActionTask(activity, 13).run();
    assertTrue(activity.webViewDisabled);
    assertTrue(activity.contentFrame.getChildAt(0) instanceof ListView);
    new ViewerActionTask(activity, 13).run();
    assertSame(activity.webView, activity.contentFrame.getChildAt(0));
    assertEquals(text(activity, R.string.webview_enabled), activity.statusView.getText().toString());

    activity = openDocx();
    new ViewerActionTask(activity, 14).run();
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(text(activity, R.string.reader_reflow_enabled), activity.statusView.getText().toString());
    new ViewerActionTask(activity, 14).run();
    assertSame(activity.readerWebView, activity.contentFrame.getChildAt(0));
  }

  @Test
  public void pageTurnsReachThePageAndTheCounterIsRead() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.hwp(folder.newFile("turn.hwp"), "문단"));
    LocalWebView hwpView = activity.webView;
    activity.turnPage(1);
    assertEquals("window.turnDocumentPage?.(1)", lastScript(hwpView));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("document.getElementById('counter')?.textContent || ''", lastScript(hwpView));
    answerScript(hwpView, "\"2 / 3\"");
    assertEquals("2 / 3", activity.pageBar.messageView.getText().toString());
    assertTrue(activity.pageBar.leftButton.isEnabled() && activity.pageBar.rightButton.isEnabled());
    answerScript(hwpView, "\"3 / 3\"");
    assertFalse(activity.pageBar.rightButton.isEnabled());
    // A swipe turns the same way and reads the counter again.
    new RhwpPageTurner(hwpView, 0).run();
    assertEquals("window.turnDocumentPage?.(-1)", lastScript(hwpView));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    answerScript(hwpView, "\"\"");
    assertFalse(activity.pageBar.leftButton.isEnabled() || activity.pageBar.rightButton.isEnabled());
    answerScript(hwpView, "not json");
    assertEquals(text(activity, R.string.document_preparing), activity.pageBar.messageView.getText().toString());

    activity = openDocx();
    new DocxPageTurner(activity.readerWebView, 1).run();
    assertEquals("window.turnDocumentPage?.(1)", lastScript(activity.readerWebView));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("window.readerPosition?.() || ''", lastScript(activity.readerWebView));
    answerScript(activity.readerWebView, "\"2 / 2\"");
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
  }

  @Test
  public void docxPrintPollsRenderReady() throws Exception {
    MainActivity activity = openDocx();
    DocxWebView view = activity.readerWebView;
    activity.document.modified = true;
    new ViewerActionTask(activity, 15).run();
    assertEquals(text(activity, R.string.document_print_unsaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    assertNull(lastScript(view));

    activity.document.modified = false;
    new ViewerActionTask(activity, 15).run();
    assertEquals("document.documentElement.dataset.renderReady || ''", lastScript(view));
    answerScript(view, "\"true\"");
    assertEquals(text(activity, 2131296411), activity.statusView.getText().toString());

    // Not ready: polled again every 500 ms; the 40th empty answer gives up.
    new ViewerActionTask(activity, 15).run();
    for (int poll = 1; poll < 40; poll++) {
      answerScript(view, "\"\"");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    assertEquals(text(activity, R.string.preparing_print), activity.statusView.getText().toString());
    answerScript(view, "\"\"");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(text(activity, 2131296413), activity.statusView.getText().toString());
    assertEquals(text(activity, 2131296414), ShadowToast.getTextOfLatestToast());

    new ViewerActionTask(activity, 15).run();
    answerScript(view, "\"error\"");
    assertEquals(text(activity, 2131296413), activity.statusView.getText().toString());
  }
}
