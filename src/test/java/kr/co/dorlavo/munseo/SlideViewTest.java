package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.HOST;
import static kr.co.dorlavo.munseo.WebFixtures.answer;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import app.document.Cell2;
import app.document.PdfFileSource;
import app.pdfview.DocumentUtils;
import app.pdfview.PageStepTask;
import app.pdfview.SlideNavigator;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PPTX (issue 9): the deck's rows, the slide view, page turns, the text list and the text export. */
@RunWith(RobolectricTestRunner.class)
public class SlideViewTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private MainActivity openDeck(String sizeXml) throws Exception {
    return WebFixtures.open(WebFixtures.deck(folder.newFile("deck.pptx"), sizeXml));
  }

  /** Lets the navigator's own loader finish its renders, then runs what they posted. */
  private static String renderedPage(MainActivity activity) throws Exception {
    SlideNavigator navigator = activity.richTextView;
    navigator.loader.submit(() -> { }).get();
    AppStart.settle(activity);
    assertEquals(HOST + "/pptx-slide/current.html?revision=" + navigator.loadGeneration,
        shadowOf(navigator.webView).getLastLoadedUrl());
    return answer(get(navigator.webView, HOST + "/pptx-slide/current.html?revision=" + navigator.loadGeneration));
  }

  @Test
  public void opensDeckWithRowsAndFirstSlidePage() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    PdfFileSource deck = (PdfFileSource) activity.document;
    assertEquals(2, deck.cells.size());
    Cell2 first = deck.cells.get(0);
    assertEquals("슬라이드 1", first.reference);
    assertEquals("첫 슬라이드\n사과와 배", first.value);
    assertFalse(first.editable);
    assertEquals("Second slide", deck.cells.get(1).value);

    SlideNavigator navigator = activity.richTextView;
    assertSame(navigator, activity.contentFrame.getChildAt(0));
    assertFalse(navigator.webView.getSettings().getJavaScriptEnabled());
    assertEquals("1 / 2", navigator.pageLabel.getText().toString());
    String page = renderedPage(activity);
    assertTrue(page, page.startsWith("200 text/html <!doctype html>"));
    assertTrue(page.contains("viewBox=\"0 0 960.00 720.00\"") && page.contains("사과와 배"));
    assertFalse(page.contains("Second slide"));
    assertEquals("403 text/plain ", answer(get(navigator.webView, HOST + "/pptx-slide/other.html")));
    assertEquals("403 text/plain ", answer(get(navigator.webView, "https://example.com/pptx-slide/current.html")));
    assertEquals("null", answer(get(navigator.webView, "data:image/png;base64,AAAA")));
  }

  @Test
  public void turnsToSecondSlideAndBack() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    SlideNavigator navigator = activity.richTextView;
    navigator.nextButton.performClick();
    assertEquals("2 / 2", navigator.pageLabel.getText().toString());
    assertFalse(navigator.nextButton.isEnabled());
    assertTrue(renderedPage(activity).contains("Second slide"));
    activity.updatePageCounter();
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
    // Past the last slide nothing moves; a swipe and the page bar go back.
    new PageStepTask(navigator, 1).run();
    assertEquals(1, navigator.pageIndex);
    activity.turnPage(-1);
    assertEquals("1 / 2", navigator.pageLabel.getText().toString());
    assertTrue(renderedPage(activity).contains("사과와 배"));
  }

  @Test
  public void switchesToTextListAndBack() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    SlideNavigator navigator = activity.richTextView;
    new ViewerActionTask(activity, 16).run();
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.rich_text_reflow_enabled),
        activity.statusView.getText().toString());
    new ViewerActionTask(activity, 16).run();
    assertSame(navigator, activity.contentFrame.getChildAt(0));

    // A dead renderer closes the view and leaves the text list for good (task 23).
    navigator.webView.getWebViewClient().onRenderProcessGone(navigator.webView, null);
    assertTrue(navigator.closed && navigator.loader.isShutdown());
    assertNull(activity.richTextView);
    assertTrue(activity.contentFrame.getChildAt(0) instanceof ListView);
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.rich_text_disabled),
        activity.statusView.getText().toString());
  }

  @Test
  public void exportsTheSlidesText() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    new ViewerActionTask(activity, 19).run();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("text/plain", picker.getType());
    assertEquals("deck.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    File text = new File(folder.getRoot(), "deck.txt");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
    AppStart.settle(activity);
    assertEquals("슬라이드 1\n첫 슬라이드\n사과와 배\n\n슬라이드 2\nSecond slide\n\n",
        new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
    assertFalse(activity.busy);
  }

  @Test
  public void deckWithoutSlideSizeOpensInTextMode() throws Exception {
    MainActivity activity = openDeck("");
    assertNull(activity.richTextView);
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.pptx_text_mode),
        activity.statusView.getText().toString());
  }
}
