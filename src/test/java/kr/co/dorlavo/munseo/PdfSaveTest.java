/*
 * Exercises save as PDF, started by viewer action 18, which builds a PrintJob. The job holds a
 * copy of the document, a WebView and, for decks and workbooks, a generated HTML layout. savePdf
 * starts the job and checks the print page it loads. ready plays the page's readiness poll: it
 * fires onPageFinished once, then answers the latest evaluated script with a five-value JSON
 * array. The tests cover what each format serves, which URLs the WebView refuses, and how each
 * poll answer ends the job. They also check that finishing the print adapter destroys the WebView,
 * deletes the temporary files and clears busy.
 */
package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.REFUSED;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static kr.co.dorlavo.munseo.WebFixtures.lastScript;
import static kr.co.dorlavo.munseo.WebFixtures.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;
import app.document.HwpDocument;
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
  /**
   * A fresh directory per test for the documents the fixtures write.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Runs the menu row "save as PDF" and returns the conversion job it started. */
  private static PrintJob savePdf(MainActivity activity) throws Exception {
    new ViewerActionTask(activity, 18).run();
    AppStart.settle(activity);
    PrintJob job = activity.printJob;
    // busy must be set for as long as the job runs, and the document copy must already exist,
    // since the page fetches it at /document/current.
    assertTrue(activity.busy && job.documentFile.isFile());
    assertEquals(WebFixtures.HOST + "/print/index.html", shadowOf(job.webView).getLastLoadedUrl());
    return job;
  }

  /** Answers the latest readiness poll (the first starts when the page finishes) with five values. */
  private static void ready(WebView view, String... values) {
    // Only the first poll needs the page-finished callback. After that the job schedules its own
    // polls, so a script is already waiting to be answered.
    if (lastScript(view) == null) shadowOf(view).getWebViewClient().onPageFinished(view, WebFixtures.HOST + "/print/index.html");
    assertTrue(lastScript(view).startsWith("JSON.stringify([document.documentElement.dataset.printReady"));
    // evaluateJavascript hands back its result as a JSON value. The polled script returns a string
    // from JSON.stringify, so the array text arrives quoted once more.
    WebFixtures.answer(view, JSONObject.quote(new JSONArray(List.of(values)).toString()));
  }

  private static String errorShown() {
    // Reads the message of the most recent alert, which is where every failed job reports its
    // reason.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static void idle(Duration time) {
    // Advances the main looper's clock, running delayed posts such as the 250 ms re-poll and the
    // 120 s timeout.
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  @Test
  public void deckLayoutIsServedAsThePrintPage() throws Exception {
    PrintJob job = savePdf(WebFixtures.open(WebFixtures.deck(folder.newFile("deck.pptx"), WebFixtures.SLIDE_SIZE)));
    // A deck prints in mode "html", and its print name swaps the .pptx extension for .pdf.
    assertEquals("html deck.pdf", job.mode + " " + job.printName);
    String layout = Files.readString(job.htmlFile.toPath());
    // The layout's page size comes from the slide size fixture, written with four decimals.
    assertTrue(layout.startsWith("<!doctype html><html lang=\"ko\" data-width=\"960.0000\" data-height=\"720.0000\""));
    // Splitting on the section marker yields one leading chunk plus one per slide, so 3 means two
    // slide sections.
    assertEquals(3, layout.split("<section class=\"paper\"").length);
    assertTrue(layout.contains("사과와 배") && layout.contains("Second slide"));
    assertTrue(layout.endsWith("<script src=\"/print/ready.js\"></script></body></html>"));

    WebView view = job.webView;
    // The page, the document copy and the readiness script are all served from the fixture host.
    assertEquals("200 text/html " + layout, get(view, "/print/index.html"));
    assertEquals(WebFixtures.served("application/octet-stream", job.documentFile), get(view, "/document/current"));
    assertTrue(get(view, "/print/ready.js").startsWith("200 text/javascript "));
    // A path outside the print assets is refused, and so is the print path itself on another host.
    assertEquals(REFUSED, get(view, "/rhwp/viewer.html"));
    assertEquals(REFUSED, get(view, "http://appassets.androidplatform.net/print/index.html"));
    // A data: URL gets a null response, and every navigation is overridden, so the page cannot
    // load anything else.
    assertEquals("null", get(view, "data:image/png;base64,AAAA"));
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WebFixtures.request("/print/index.html")));
  }

  @Test
  public void deckThatCannotBeLaidOutFailsWithItsReason() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.deck(folder.newFile("bad.pptx"), ""));
    new ViewerActionTask(activity, 18).run();
    AppStart.settle(activity);
    // A layout failure ends before any job exists: nothing is kept, busy is cleared and the menu
    // is usable again.
    assertTrue(activity.printJob == null && !activity.busy && activity.menuButton.isEnabled());
    assertEquals("슬라이드 크기를 읽지 못했습니다.", errorShown());
    // No file starting with "pdf-" may remain in the cache directory after the failure.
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
    String layout = Files.readString(savePdf(WebFixtures.open(file)).htmlFile.toPath());
    // A workbook prints on a fixed page size of its own, unlike the deck, which takes its slide
    // size.
    assertTrue(layout.startsWith("<!doctype html><html lang=\"ko\" data-width=\"793.7000\" data-height=\"1122.5200\">"));
    // The text cell and the numeric cell 12 each appear as an element's whole text.
    assertTrue(layout, layout.contains(">사과<") && layout.contains(">12<"));
  }

  @Test
  public void hwpAndDocxGetTheInlinePrintPage() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.hwp(folder.newFile("memo.hwp"), "원래 문단"));
    // The edit is made before saving so that expected.txt below carries the edited text, which
    // shows the print uses the document in memory rather than the file on disk.
    activity.document.setCellValue(0, "고친 문단");
    PrintJob job = savePdf(activity);
    // hwp mode has no generated layout file; its index page is built inline and loads hwp.js as a
    // module.
    assertTrue(job.mode.equals("hwp") && job.htmlFile == null);
    String index = get(job.webView, "/print/index.html");
    assertTrue(index.contains("<script type=\"module\" src=\"/print/hwp.js\"></script>") && !index.contains("docx-preview"));
    // expected.txt carries the cell text as Base64 of its UTF-8 bytes.
    assertEquals("200 text/plain " + Base64.getEncoder().encodeToString("고친 문단".getBytes(StandardCharsets.UTF_8)),
        get(job.webView, "/print/expected.txt"));
    assertEquals("200 application/json " + ((HwpDocument) activity.document).getProofJson(), get(job.webView, "/document/reflow.json"));

    // A docx loads the docx-preview library and the viewer script ahead of print/docx.js, in that
    // order.
    job = savePdf(WebFixtures.open(WebFixtures.docx(folder.newFile("letter.docx"), "본문")));
    assertEquals("docx", job.mode);
    assertTrue(get(job.webView, "/print/index.html").contains("<script src=\"/docx/docx-preview.min.js\"></script>"
        + "<script src=\"/docx/viewer.js\"></script><script src=\"/print/docx.js\"></script>"));
  }

  @Test
  public void readinessPollBranches() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.docx(folder.newFile("poll.docx"), "본문"));
    PrintJob job = savePdf(activity);
    // An "error" state with a message in the fourth slot shows that message and ends the job,
    // clearing busy, re-enabling the menu and dropping printJob.
    ready(job.webView, "error", "", "", "글꼴을 읽지 못했습니다", "");
    assertEquals("글꼴을 읽지 못했습니다", errorShown());
    assertTrue(job.finished && !activity.busy && activity.menuButton.isEnabled() && activity.printJob == null);

    // A blank message, here a single space, falls back to the generic render-failed text.
    ready(savePdf(activity).webView, "error", "", "", " ", "");
    assertEquals(str(R.string.document_render_failed), errorShown());

    // A page reported ready at 50 by 1122 is rejected, and the message joins the data-invalid and
    // page-size-invalid strings.
    ready(savePdf(activity).webView, "true", "50", "1122", "", "");
    assertEquals(str(R.string.preview_data_invalid) + str(R.string.preview_page_size_invalid), errorShown());

    // Not ready: polled again after 250 ms, up to 480 polls.
    job = savePdf(activity);
    // An empty first value means not ready. After 250 ms a second poll runs, so the count reaches
    // 2.
    ready(job.webView, "", "", "", "", "");
    idle(Duration.ofMillis(250));
    assertEquals(2, job.pollCount);
    // Setting the count to the limit makes the next not-ready answer fail the job with an error
    // dialog.
    job.pollCount = 480;
    ready(job.webView, "", "", "", "", "");
    idle(Duration.ofMillis(250));
    assertEquals(str(2131296436), errorShown());

    // No answer at all: the job times out after 120 s.
    job = savePdf(activity);
    // With no answer at all, the job is still running at 119 s. One more second reaches 120 s and
    // fails it, and the document copy is deleted.
    idle(Duration.ofSeconds(119));
    assertFalse(job.finished);
    idle(Duration.ofSeconds(1));
    assertEquals(str(R.string.render_timeout), errorShown());
    assertFalse(job.documentFile.exists());
  }

  @Test
  public void readyPagePrintsAndFinishCleansUp() throws Exception {
    MainActivity activity = WebFixtures.open(WebFixtures.deck(folder.newFile("wide.pptx"), WebFixtures.SLIDE_SIZE));
    PrintJob job = savePdf(activity);
    WebView view = job.webView;
    // A ready page with a plausible size, 960 by 720, moves the job to printing without finishing
    // it.
    ready(view, "true", "960", "720", "", "");
    assertTrue(job.printing && !job.finished);
    assertEquals(str(2131296441) + str(2131296442) + str(2131296444), activity.statusView.getText().toString());
    // A late timeout no longer fails a job that is printing.
    idle(Duration.ofSeconds(120));
    assertFalse(job.finished);

    // The wrapped adapter does nothing; only the wrapper's onFinish matters, and it runs the job's
    // cleanup.
    new PrintAdapterWrapper(job, new PrintDocumentAdapter() {
      @Override public void onLayout(android.print.PrintAttributes a, android.print.PrintAttributes b,
          android.os.CancellationSignal c, LayoutResultCallback d, android.os.Bundle e) { }
      @Override public void onWrite(android.print.PageRange[] a, android.os.ParcelFileDescriptor b,
          android.os.CancellationSignal c, WriteResultCallback d) { }
    }).onFinish();
    assertTrue(job.finished && shadowOf(view).wasDestroyCalled() && job.webView == null);
    // Both the layout file and the document copy are deleted once printing finishes.
    assertFalse(job.documentFile.exists() || job.htmlFile.exists());
    assertTrue(!activity.busy && activity.menuButton.isEnabled() && activity.printJob == null);
  }
}
