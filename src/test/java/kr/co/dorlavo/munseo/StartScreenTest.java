/*
 * Checks the app's screen when started without a document: a fresh activity is built and settled
 * before each test, then its buttons are clicked and the resulting picker intent, dialogs and
 * requested orientation are inspected. Views are found by walking the view tree for a localised
 * text or for clickable rows with content descriptions, so assertions follow what is displayed
 * rather than view ids.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 3: the app's start, its empty state and the toolbar's and card's buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {
  MainActivity activity;

  @Before
  public void start() throws Exception {
    // No intent data is given, so the activity comes up on its empty state.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppStart.settle(activity);
  }

  @Test
  public void startsToTheEmptyStateWhoseOpenButtonLaunchesThePicker() {
    assertEquals(text(R.string.app_name), activity.titleView.getText().toString());
    assertTrue(activity.contentFrame.getChildAt(0) instanceof ScrollView);
    assertNotNull(find(activity.contentFrame, text(R.string.empty_title)));
    find(activity.contentFrame, text(R.string.open_document_button)).performClick();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("*/*", picker.getType());
  }

  @Test
  public void theMenuButtonOpensTheMenuWhoseAboutRowOpensTheAboutDialog() {
    activity.menuButton.performClick();
    Dialog menu = ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    // Rows are collected depth first, so their order is the order they sit in the menu's view
    // tree.
    List<View> rows = menuRows(menu.getWindow().getDecorView(), new ArrayList<>());
    // Without a document: language, open, update check and about.
    String[] titles = {text(R.string.open_title), text(R.string.open_document_button),
        text(R.string.check_for_updates), text(R.string.about)};
    assertEquals(titles.length, rows.size());
    for (int i = 0; i < titles.length; i++)
      assertTrue(rows.get(i).getContentDescription().toString().startsWith(titles[i] + ", "));
    // Index 3 is the about row; clicking it must dismiss the menu as well as open the about
    // dialog.
    rows.get(3).performClick();
    assertFalse(menu.isShowing());
    assertAboutDialog();
  }

  @Test
  public void theCardsAboutButtonAndTheOrientationButtonDoWhatTheyShow() {
    ((Button) find(activity.contentFrame, text(R.string.about_button))).performClick();
    assertAboutDialog();
    activity.orientationButton.performClick();
    // One click is enough to request landscape.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
  }

  private void assertAboutDialog() {
    AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(about.isShowing());
    assertEquals(text(R.string.product_name), shadowOf(about).getTitle().toString());
  }

  private String text(int id) {
    // Expected texts come from the same DocumentUtils lookup the other tests use for localised
    // strings.
    return app.pdfview.DocumentUtils.getLocalizedString(activity, id);
  }

  /** The menu's rows are its clickable views described as "title, description". */
  static List<View> menuRows(View view, List<View> rows) {
    // A view that counts as a row is still searched for rows inside it.
    if (view.isClickable() && view.getContentDescription() != null) rows.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        menuRows(((ViewGroup) view).getChildAt(i), rows);
    return rows;
  }

  /** The first text view (or button) showing this text, depth first. */
  static TextView find(View view, String text) {
    // Compares the shown text exactly; returns null when no view in the subtree matches.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
      return (TextView) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }
}
