/*
 * Drives MainActivity under Robolectric to check the language dialog that viewer action 8 opens.
 * The tests cover its five choices, the checked row, the saved preference and the relabelled
 * title, prompt and status text. launch and choose both end with AppStart.settle, so each switch
 * has fully applied before anything is asserted. DocumentUtils.language is static state shared by
 * every test, so it is cleared before and after each one. The other tests check that a switch
 * keeps the open PDF and wraps error messages outside Korean, and that the dialog is refused while
 * busy or updating is set.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import app.pdfview.DocumentUtils;
import app.pdfview.ViewerActionTask;
import java.io.File;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the app's language from its dialog, and what follows the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
  /**
   * Gives each test a fresh directory for the PDF it writes; JUnit deletes it after the test.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Runs on both sides of each test. Otherwise the static field would carry a chosen language into
   * the next test, and switchesToEnglishAndBackToKorean expects the Korean default at its first
   * assertion.
   */
  @Before
  @After
  public void forgetLanguage() {
    DocumentUtils.language = null;
  }

  @Test
  public void switchesToEnglishAndBackToKorean() throws Exception {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
    assertEquals("문서 뷰어", activity.titleView.getText().toString());
    AlertDialog dialog = openLanguageDialog(activity);
    assertArrayEquals(new CharSequence[] {"한국어", "English", "日本語", "简体中文", "Español"},
        shadowOf(dialog).getItems());
    // Row 0 checked means the default is Korean, which agrees with the Korean title asserted
    // above.
    assertEquals(0, dialog.getListView().getCheckedItemPosition());
    choose(activity, dialog, 1);
    assertEquals("en", DocumentUtils.getLanguage(activity));
    // The choice must reach the "munseo_ui" preferences, not just the static field, or it would
    // not outlive the process.
    assertEquals("en", saved(activity));
    assertEquals("Document Viewer", activity.titleView.getText().toString());
    assertNotNull(shown(activity, "Choose a document to open"));
    dialog = openLanguageDialog(activity);
    assertEquals(1, dialog.getListView().getCheckedItemPosition());
    choose(activity, dialog, 0);
    assertEquals("ko", saved(activity));
    assertEquals("문서 뷰어", activity.titleView.getText().toString());
    assertNotNull(shown(activity, "열 문서를 고르세요"));
    // The English prompt must be gone, so the existing view was relabelled rather than a second
    // prompt added beside it.
    assertNull(shown(activity, "Choose a document to open"));
  }

  @Test
  public void openDocumentStaysOpenAndErrorsAreWrappedOutsideKorean() throws Exception {
    File pdf = temp.newFile("two.pdf");
    try (PDDocument document = new PDDocument()) {
      document.addPage(new PDPage());
      document.addPage(new PDPage());
      document.save(pdf);
    }
    MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, AppStart.contentUri(pdf)));
    // Kept so assertSame can prove the language switch did not reopen the document into a new
    // cache file.
    File open = activity.cachedFile;
    // The Korean page-count status for the two pages added above; after the switch it must read "2
    // pages".
    assertEquals("2쪽", activity.statusView.getText().toString());
    choose(activity, openLanguageDialog(activity), 1);
    assertSame(open, activity.cachedFile);
    assertNotNull(activity.pageAdapter);
    assertEquals("2 pages", activity.statusView.getText().toString());
    // showError's rule: other languages wrap the message in their template.
    activity.showError("Title", new IllegalStateException("버전 정보를 가져오지 못했습니다."));
    assertEquals("A problem occurred: 버전 정보를 가져오지 못했습니다.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void refusedWhileAnExportOrAnUpdateRuns() throws Exception {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
    // With busy set, action 8 must toast a refusal instead of opening the dialog.
    activity.busy = true;
    new ViewerActionTask(activity, 8).run();
    assertEquals("변환이나 업데이트가 끝난 뒤에 바꾸세요", ShadowToast.getTextOfLatestToast());
    activity.busy = false;
    activity.updating = true;
    new ViewerActionTask(activity, 8).run();
    // updating refuses in the same way: two toasts in total and no dialog ever shown.
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals(null, ShadowDialog.getLatestDialog());
  }

  private static MainActivity launch(Intent intent) throws Exception {
    // setup() moves the activity through create, start and resume; settle then waits for the work
    // it started before returning.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    AppStart.settle(activity);
    return activity;
  }

  /** Runs the language row's action (ViewerActionTask 8) and returns the dialog it shows. */
  private static AlertDialog openLanguageDialog(MainActivity activity) {
    new ViewerActionTask(activity, 8).run();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void choose(MainActivity activity, AlertDialog dialog, int item) throws Exception {
    shadowOf(dialog).clickOnItem(item);
    // Applying a language runs work that the following assertions depend on, so it is settled
    // here.
    AppStart.settle(activity);
  }

  private static String saved(MainActivity activity) {
    // Returns null when no language was ever stored. Mode 0 is Context.MODE_PRIVATE.
    return activity.getSharedPreferences("munseo_ui", 0).getString("language", null);
  }

  private static TextView shown(MainActivity activity, String text) {
    // Searches the whole window's view tree and returns null when no TextView shows the text,
    // which the last assertion of the first test relies on.
    return StartScreenTest.find(activity.getWindow().getDecorView(), text);
  }
}
