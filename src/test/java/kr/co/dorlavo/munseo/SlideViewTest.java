/*
 * Opens PPTX decks through WebFixtures and checks the slide cells, page turns, the text list and
 * the text export. The SlideNavigator shows one slide at a time in a WebView with JavaScript off.
 * renderedPage waits for the navigator's loader and settles the activity so the load it posted
 * runs. It then fetches the page at the revision-tagged URL the WebView last loaded. A deck built
 * without slide size XML gets no navigator and opens as a text list; a dead renderer also falls
 * back to that list for good.
 */
package kr.co.dorlavo.munseo;

import static kr.co.dorlavo.munseo.WebFixtures.REFUSED;
import static kr.co.dorlavo.munseo.WebFixtures.get;
import static kr.co.dorlavo.munseo.WebFixtures.str;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import app.document.DocumentCell;
import app.pdfview.PageStepTask;
import app.pdfview.SlideNavigator;
import app.pdfview.ViewerActionTask;
import java.io.File;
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
    // The size XML goes into the deck as given; an empty string leaves the slide size out.
    return WebFixtures.open(WebFixtures.deck(folder.newFile("deck.pptx"), sizeXml));
  }

  /** Lets the navigator's loader finish, runs what it posted and fetches the page it loaded. */
  private static String renderedPage(MainActivity activity) throws Exception {
    SlideNavigator navigator = activity.slideView;
    // Blocks until an empty task submitted to the loader has run, then settles so the work it
    // posted to the main thread runs too.
    navigator.loader.submit(() -> { }).get();
    AppStart.settle(activity);
    // The revision is the navigator's loadGeneration, so each load has its own URL.
    String url = WebFixtures.HOST + "/pptx-slide/current.html?revision=" + navigator.loadGeneration;
    assertEquals(url, shadowOf(navigator.webView).getLastLoadedUrl());
    return get(navigator.webView, url);
  }

  @Test
  public void opensDeckWithRowsAndFirstSlidePage() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    DocumentCell first = activity.document.cells.get(0);
    // A slide cell's reference is its slide label, its value joins the slide's text lines with
    // newlines, and it is not editable.
    assertEquals("슬라이드 1 첫 슬라이드\n사과와 배 false", first.reference + " " + first.value + " " + first.editable);
    assertEquals("Second slide", activity.document.cells.get(1).value);

    SlideNavigator navigator = activity.slideView;
    assertSame(navigator, activity.contentFrame.getChildAt(0));
    assertFalse(navigator.webView.getSettings().getJavaScriptEnabled());
    assertEquals("1 / 2", navigator.pageLabel.getText().toString());
    String page = renderedPage(activity);
    assertTrue(page, page.startsWith("200 text/html <!doctype html>"));
    // The viewBox carries the 960 by 720 slide size, and only the current slide's text is on the
    // page.
    assertTrue(page.contains("viewBox=\"0 0 960.0000 720.0000\"") && page.contains("사과와 배") && !page.contains("Second"));
    // Any other name under /pptx-slide is refused, and data: URLs get a null response.
    assertEquals(REFUSED, get(navigator.webView, "/pptx-slide/other.html"));
    assertEquals("null", get(navigator.webView, "data:image/png;base64,AAAA"));
  }

  @Test
  public void turnsToSecondSlideAndBack() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    SlideNavigator navigator = activity.slideView;
    navigator.nextButton.performClick();
    assertEquals("2 / 2", navigator.pageLabel.getText().toString());
    // On the last slide the next button is disabled.
    assertFalse(navigator.nextButton.isEnabled());
    assertTrue(renderedPage(activity).contains("Second slide"));
    // The page bar label is refreshed explicitly here, and it then matches the navigator's label.
    activity.updatePageCounter();
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
    // Past the last slide nothing moves; the page bar goes back.
    new PageStepTask(navigator, 1).run();
    assertEquals(1, navigator.pageIndex);
    activity.turnPage(-1);
    assertEquals("1 / 2", navigator.pageLabel.getText().toString());
  }

  @Test
  public void switchesToTextListAndBack() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    SlideNavigator navigator = activity.slideView;
    // Action 16 toggles the view: first to a ListView with one row per slide, then back to the
    // same navigator.
    new ViewerActionTask(activity, 16).run();
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(str(R.string.rich_text_reflow_enabled), activity.statusView.getText().toString());
    new ViewerActionTask(activity, 16).run();
    assertSame(navigator, activity.contentFrame.getChildAt(0));

    // A dead renderer closes the view and leaves the text list for good (task 23).
    navigator.webView.getWebViewClient().onRenderProcessGone(navigator.webView, null);
    assertTrue(navigator.closed && navigator.loader.isShutdown());
    assertNull(activity.slideView);
    assertTrue(activity.contentFrame.getChildAt(0) instanceof ListView);
    assertEquals(str(R.string.rich_text_disabled), activity.statusView.getText().toString());
  }

  @Test
  public void exportsTheSlidesText() throws Exception {
    MainActivity activity = openDeck(WebFixtures.SLIDE_SIZE);
    new ViewerActionTask(activity, 19).run();
    // Export opens a create-document picker; the result below feeds it a file Uri in the temporary
    // folder.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("text/plain deck.txt", picker.getType() + " " + picker.getStringExtra(Intent.EXTRA_TITLE));
    File text = new File(folder.getRoot(), "deck.txt");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
    AppStart.settle(activity);
    // Each slide is written as its label, its text lines, then a blank line.
    assertEquals("슬라이드 1\n첫 슬라이드\n사과와 배\n\n슬라이드 2\nSecond slide\n\n", Files.readString(text.toPath()));
    // busy is cleared once the export has been written.
    assertFalse(activity.busy);
  }

  @Test
  public void deckWithoutSlideSizeOpensInTextMode() throws Exception {
    MainActivity activity = openDeck("");
    assertNull(activity.slideView);
    assertEquals(2, ((ListView) activity.contentFrame.getChildAt(0)).getAdapter().getCount());
    assertEquals(str(R.string.pptx_text_mode), activity.statusView.getText().toString());
  }
}
