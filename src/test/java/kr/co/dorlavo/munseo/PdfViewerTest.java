/*
 * Checks the PDF viewer in MainActivity on a 400 by 860 dp screen with native graphics, so
 * rendered page bitmaps carry real pixels. open writes a two-page A5 PDF, with a red box on the
 * first page and a blue box on the second, and launches the activity with a VIEW intent for it.
 * settle waits for background work and then 200 ms of main-looper time. The tests swipe the page
 * list, rotate through a configuration change, tap to show the page bar, open .ai files by their
 * content, and check findVisiblePage on a hand-laid list whose row offsets are known.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.pdfview.DocumentUtils;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.time.Duration;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 4: a PDF's page list, its page turns, landscape mode, and the page the list is on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class PdfViewerTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Kept so the configuration change can be delivered to the same activity the test opened.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Test
  public void aTwoPagePdfFromAViewIntentShowsItsPagesAndTurnsBySwipe() throws Exception {
    open("two.pdf");
    assertEquals("two.pdf", activity.titleView.getText().toString());
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.element_is_pages, 2),
        activity.statusView.getText().toString());
    assertEquals(2, activity.pageList.getCount());
    // The first row shows page 1 as the renderer drew it: its red box, over a white page.
    Bitmap page = ((BitmapDrawable) MainActivity.findZoomableView(activity.pageList)
        .getDrawable()).getBitmap();
    // An A5 page is about 595 points high and the box spans y 340 to 540 from the bottom, which is
    // about 9% to 43% from the top. So a third of the way down is red, and four fifths down is
    // plain white.
    assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 3));
    assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() * 4 / 5));
    // The footer label is 1-based: current page over total.
    assertEquals("1 / 2", footerLabel());
    // A flick to the left moves to the next page.
    swipe(activity.pageList, -200);
    // findVisiblePage is 0-based, so 1 is the second page.
    assertEquals(1, MainActivity.findVisiblePage(activity.pageList, 2));
    assertEquals("2 / 2", footerLabel());
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
    new ViewerActionTask(activity, 3).run();
    settle();
    assertEquals("1 / 2", activity.pageBar.messageView.getText().toString());
  }

  @Test
  public void landscapeHidesTheBarsKeepsThePageAndATapShowsThePageBar() throws Exception {
    open("two.pdf");
    new ViewerActionTask(activity, 4).run();
    settle();
    // "+land" adds the landscape qualifier to the current ones; configurationChange then delivers
    // it to the activity.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    settle();
    assertTrue(activity.immersiveMode);
    assertEquals(View.GONE, activity.toolbar.getVisibility());
    assertEquals(View.GONE, activity.footer.getVisibility());
    // After rotating, the list is in continuous mode and still on the second page.
    assertTrue(activity.pageAdapter.continuous);
    assertEquals(1, MainActivity.findVisiblePage(activity.pageList, 2));
    // A tap shows the page bar, which hides itself again after 3.5 seconds.
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 400, 0));
    // Down and up at the same point 50 ms apart make a tap.
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 400, 0));
    settle();
    assertEquals(View.VISIBLE, activity.pageBar.getVisibility());
    assertEquals("2 / 2", activity.pageBar.messageView.getText().toString());
    // 3600 ms runs just past the 3.5 s auto-hide delay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
    assertEquals(View.GONE, activity.pageBar.getVisibility());
    // The page bar's portrait button (prev, label, next, reset zoom, portrait, menu).
    activity.pageBar.getChildAt(4).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  @Test
  public void anAiFileOpensAsPdfOnlyWithThePdfSignature() throws Exception {
    // drawing.ai is written by open as a real PDF, so it has the PDF signature and opens with both
    // pages.
    open("drawing.ai");
    assertEquals(2, activity.pageList.getCount());
    File ps = folder.newFile("other.ai");
    // A PostScript header instead of the PDF signature, so this .ai file must be refused.
    java.nio.file.Files.writeString(ps.toPath(), "%!PS-Adobe-3.0\n");
    activity.openDocument(AppStart.contentUri(ps));
    AppStart.settle(activity);
    // Refused means no page adapter is created and the ai_unsupported message is shown.
    assertEquals(null, activity.pageAdapter);
    assertEquals(DocumentUtils.getLocalizedString(activity, R.string.ai_unsupported),
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()
            .toString());
  }

  @Test
  public void theVisiblePageIsTheRowWithTheMostHeightOnScreen() {
    // Without an intent the activity opens no document. The list below is never attached to it and
    // only needs its context.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = new ListView(activity);
    // A divider of 12 puts row 1 twelve pixels after row 0 ends, so 400 + 12 gives 412.
    list.setDividerHeight(12);
    list.setAdapter(new BaseAdapter() {
      public int getCount() { return 3; }
      public Object getItem(int i) { return i; }
      public long getItemId(int i) { return i; }
      public View getView(int i, View old, ViewGroup parent) {
        View row = new View(activity);
        // Each row is 1000 high, the same as the viewport set in layout, so at most two rows share
        // the screen.
        row.setMinimumHeight(1000);
        return row;
      }
    });
    // Row 0 spans -600..400 (400 seen), row 1 412..1412 (588 seen).
    layout(list, -600);
    assertEquals(1, MainActivity.findVisiblePage(list, 3));
    // Row 0 spans -400..600 (600 seen), row 1 612..1612 (388 seen).
    layout(list, -400);
    assertEquals(0, MainActivity.findVisiblePage(list, 3));
    // A tie goes to the later row; rows past the count are not chosen.
    list.setDividerHeight(0);
    // With no divider and top -500, rows 0 and 1 each show 500 pixels. The tie goes to row 1, but
    // with a count of 1 row 1 is out of range and row 0 wins.
    layout(list, -500);
    assertEquals(1, MainActivity.findVisiblePage(list, 3));
    assertEquals(0, MainActivity.findVisiblePage(list, 1));
  }

  private static void layout(ListView list, int top) {
    // Puts row 0's top at the given offset; a negative offset scrolls it partly above the
    // viewport.
    list.setSelectionFromTop(0, top);
    // Measuring and laying out at exactly 400 by 1000 applies the offset without a window, so
    // child positions are known.
    list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 400, 1000);
  }

  private void open(String name) throws Exception {
    File pdf = folder.newFile(name);
    try (PDDocument document = new PDDocument()) {
      // Android Color objects give the ARGB ints that are turned into AWT colours for PDFBox.
      for (Color color : new Color[] {Color.valueOf(Color.RED), Color.valueOf(Color.BLUE)}) {
        PDPage page = new PDPage(PDRectangle.A5);
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.setNonStrokingColor(new java.awt.Color(color.toArgb()));
          // PDF space has its origin at the bottom left, so this box covers x 40 to 380 and y 340
          // to 540.
          content.addRect(40, 340, 340, 200);
          content.fill();
        }
      }
      document.save(pdf);
    }
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, AppStart.contentUri(pdf))).setup();
    activity = controller.get();
    settle();
  }

  private void settle() throws Exception {
    AppStart.settle(activity);
    // The extra 200 ms lets short delayed posts run after the background work has settled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  private String footerLabel() {
    // Child 1 of the footer is the page label.
    return ((TextView) activity.footer.getChildAt(1)).getText().toString();
  }

  private void swipe(View view, float dx) throws Exception {
    // The touch starts right of centre so that a leftward flick still ends inside the view.
    float x = view.getWidth() / 2f + 100;
    float y = view.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // One move at the halfway point, with 50 ms between events, gives the gesture a clear
    // direction and speed.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    settle();
  }
}
