package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.HOST;
import static kr.co.dorlavo.munseo.WebFixtures.answer;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import app.pdfview.DocumentUtils;
import app.pdfview.PrintAdapterWrapper;
import app.pdfview.PrintJob;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Save as PDF through the print page (issue 10), on its Java side. */
@RunWith(RobolectricTestRunner.class)
public class PdfSaveTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the menu row "save as PDF" and returns the conversion job it started. */
  private static PrintJob savePdf(MainActivity activity) throws Exception {
    new ViewerActionTask(activity, 18).run();
    AppStart.settle(activity);
    PrintJob job = activity.exportTask;
    assertTrue(activity.busy && job.pdfFile.isFile());
    assertEquals(HOST + "/print/index.html", shadowOf(job.webView).getLastLoadedUrl());
    return job;
  }

  private static String page(PrintJob job, String path) throws Exception {
    return answer(get(job.webView, HOST + path));
  }

  /** Answers the latest readiness poll (the first starts when the page finishes) with five values. */
  @SuppressWarnings("unchecked")
  private static void ready(WebView view, String... values) {
    if (shadowOf(view).getLastEvaluatedJavascript() == null)
      shadowOf(view).getWebViewClient().onPageFinished(view, HOST + "/print/index.html");
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("JSON.stringify([document.documentElement.dataset.printReady"));
    ((ValueCallback<String>) shadowOf(view).getLastEvaluatedJavascriptCallback())
        .onReceiveValue(JSONObject.quote(new JSONArray(List.of(values)).toString()));
  }

  private static String errorShown() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void deckLayoutIsServedAsThePrintPage() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.deck(folder.newFile("deck.pptx"), WebFixtures.SLIDE_SIZE));
    PrintJob job = savePdf(activity);
    assertEquals("html", job.jobName);
    assertEquals("deck.pdf", job.printName);
    String layout = new String(Files.readAllBytes(job.htmlFile.toPath()), StandardCharsets.UTF_8);
    assertTrue(layout.startsWith("<!doctype html><html lang=\"ko\" data-width=\"960.0000\" data-height=\"720.0000\""));
    assertEquals(2, layout.split("<section class=\"paper\"", -1).length - 1);
    assertTrue(layout.contains("사과와 배") && layout.contains("Second slide"));
    assertTrue(layout.endsWith("<script src=\"/print/ready.js\"></script></body></html>"));

    assertEquals("200 text/html " + layout, page(job, "/print/index.html"));
    assertTrue(java.util.Arrays.equals(Files.readAllBytes(job.pdfFile.toPath()),
        job.webView.getWebViewClient().shouldInterceptRequest(job.webView,
            WebFixtures.request(HOST + "/document/current")).getData().readAllBytes()));
    assertTrue(page(job, "/print/ready.js").startsWith("200 text/javascript "));
    assertEquals(200, get(job.webView, HOST + "/rhwp/rhwp_bg.wasm").getStatusCode());
    assertEquals("200 text/plain ", page(job, "/print/expected.txt"));
    assertEquals("200 application/json []", page(job, "/document/reflow.json"));
    assertEquals("403 text/plain ", page(job, "/rhwp/viewer.html"));
    assertEquals("403 text/plain ", page(job, "/print/other.js"));
    assertEquals("403 text/plain ", answer(get(job.webView, "http://appassets.androidplatform.net/print/index.html")));
    assertEquals("null", answer(get(job.webView, "data:image/png;base64,AAAA")));
    assertTrue(job.webView.getWebViewClient().shouldOverrideUrlLoading(job.webView, WebFixtures.request(HOST + "/print/index.html")));
  }

  @Test
  public void deckThatCannotBeLaidOutFailsWithItsReason() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.deck(folder.newFile("bad.pptx"), ""));
    new ViewerActionTask(activity, 18).run();
    AppStart.settle(activity);
    assertNull(activity.exportTask);
    assertTrue(!activity.busy && activity.menuButton.isEnabled());
    assertEquals("슬라이드 크기를 읽지 못했습니다.", errorShown());
    assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("pdf-")).length);
  }

  @Test
  public void workbookLayoutHoldsItsCells() throws Exception {
    File file = folder.newFile("book.xls");
    try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
      Row row = workbook.createSheet("판매").createRow(0);
      row.createCell(0).setCellValue("사과");
      row.createCell(1).setCellValue(12);
      workbook.write(out);
    }
    PrintJob job = savePdf(WebFixtures.open(file));
    String layout = new String(Files.readAllBytes(job.htmlFile.toPath()), StandardCharsets.UTF_8);
    assertTrue(layout.startsWith("<!doctype html><html lang=\"ko\" data-width=\"793.7000\" data-height=\"1122.5200\">"));
    assertTrue(layout, layout.contains(">사과<") && layout.contains(">12<"));
    assertTrue(layout.endsWith("<script src=\"/print/ready.js\"></script></body></html>"));
  }

  @Test
  public void hwpPrintPageGetsTheEditedTexts() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.hwp(folder.newFile("memo.hwp"), "원래 문단"));
    activity.document.setCellValue(0, "고친 문단");
    PrintJob job = savePdf(activity);
    assertEquals("hwp", job.jobName);
    assertNull(job.htmlFile);
    String index = page(job, "/print/index.html");
    assertTrue(index.contains("<script type=\"module\" src=\"/print/hwp.js\"></script>"));
    assertFalse(index.contains("docx-preview"));
    assertEquals("200 text/plain " + Base64.getEncoder().encodeToString("고친 문단".getBytes(StandardCharsets.UTF_8)),
        page(job, "/print/expected.txt"));
    assertEquals("200 application/json " + ((app.document.HwpDocument) activity.document).getProofJson(),
        page(job, "/document/reflow.json"));
    assertTrue(page(job, "/print/hwp.js").startsWith("200 text/javascript "));

    // A DOCX gets the inline page with the DOCX scripts.
    job = savePdf(WebFixtures.open(WebFixtures.docx(folder.newFile("letter.docx"), "본문")));
    assertEquals("docx", job.jobName);
    assertTrue(page(job, "/print/index.html").contains("<script src=\"/docx/docx-preview.min.js\"></script>"
        + "<script src=\"/docx/viewer.js\"></script><script src=\"/print/docx.js\"></script>"));
  }

  @Test
  public void readinessPollBranches() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.docx(folder.newFile("poll.docx"), "본문"));
    PrintJob job = savePdf(activity);
    ready(job.webView, "error", "", "", "글꼴을 읽지 못했습니다", "");
    assertEquals("글꼴을 읽지 못했습니다", errorShown());
    assertTrue(job.finished && !activity.busy && activity.menuButton.isEnabled());
    assertNull(activity.exportTask);

    job = savePdf(activity);
    ready(job.webView, "error", "", "", " ", "");
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.document_render_failed), errorShown());

    job = savePdf(activity);
    ready(job.webView, "true", "50", "1122", "", "");
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.preview_data_invalid)
        + DocumentUtils.getLocalizedString(activity, R.string.preview_page_size_invalid), errorShown());

    // Not ready: polled again after 250 ms, up to 480 polls.
    job = savePdf(activity);
    ready(job.webView, "", "", "", "", "");
    assertEquals(1, job.pollCount);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals(2, job.pollCount);
    job.pollCount = 480;
    ready(job.webView, "", "", "", "", "");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals(DocumentUtils.getLocalizedString(activity, 2131296436), errorShown());

    // No answer at all: the job times out after 120 s.
    job = savePdf(activity);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
    assertFalse(job.finished);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.render_timeout), errorShown());
    assertFalse(job.pdfFile.exists());
  }

  @Test
  public void readyPagePrintsAndFinishCleansUp() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.deck(folder.newFile("wide.pptx"), WebFixtures.SLIDE_SIZE));
    PrintJob job = savePdf(activity);
    WebView view = job.webView;
    ready(view, "true", "960", "720", "", "");
    assertTrue(job.printing && !job.finished);
    assertEquals(DocumentUtils.getLocalizedString(activity, 2131296441) + DocumentUtils.getLocalizedString(activity, 2131296442)
        + DocumentUtils.getLocalizedString(activity, 2131296444), activity.statusView.getText().toString());
    // A late timeout no longer fails a job that is printing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
    assertFalse(job.finished);

    new PrintAdapterWrapper(job, new PrintDocumentAdapter() {
      @Override public void onLayout(android.print.PrintAttributes a, android.print.PrintAttributes b,
          android.os.CancellationSignal c, LayoutResultCallback d, android.os.Bundle e) { }
      @Override public void onWrite(android.print.PageRange[] a, android.os.ParcelFileDescriptor b,
          android.os.CancellationSignal c, WriteResultCallback d) { }
    }).onFinish();
    assertTrue(job.finished && shadowOf(view).wasDestroyCalled());
    assertNull(job.webView);
    assertFalse(job.pdfFile.exists() || job.htmlFile.exists());
    assertFalse(activity.busy);
    assertTrue(activity.menuButton.isEnabled());
    assertNull(activity.exportTask);
  }
}
