package kr.co.dorlavo.munseo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.pdfview.ViewerActionTask;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host here, Robolectric (not one of the tests; the README's start command
 * runs it). It launches MainActivity, or, with -Dmunseo.open=PATH, starts it with a VIEW intent
 * for that file as a file manager would (a content Uri whose stream is the file), lets the main
 * looper and the app's executors settle, prints the toolbar's title and status text and saves a
 * PNG of the window to -Dmunseo.png (default target/start.png). -Dmunseo.update.base=URL is
 * written to the update_base preference before the launch; -Dmunseo.language=LABEL (an entry of
 * the language dialog, such as English) is chosen in that dialog after it. -Dmunseo.action=N,M
 * runs those menu actions (ViewerActionTask codes, e.g. 13 viewer off, 17 save a copy, 18 save as
 * PDF, 19 save text, 7 the ⋮ menu) in turn; a picker they open is answered with the file
 * -Dmunseo.save=PATH. Dialogs still open are printed: an AlertDialog by its title, the menu by its
 * heading and rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class AppStart {
  @Test
  public void start() throws Exception {
    String path = System.getProperty("munseo.open", "");
    Intent intent = new Intent(Intent.ACTION_MAIN);
    String base = System.getProperty("munseo.update.base", "");
    if (!base.isEmpty()) RuntimeEnvironment.getApplication().getSharedPreferences("munseo_ui", 0)
        .edit().putString("update_base", base).commit();
    if (!path.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, contentUri(new File(path)));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    settle(activity);
    String language = System.getProperty("munseo.language", "");
    if (!language.isEmpty()) {
      // Chosen in the language dialog that the menu's language row (ViewerActionTask 8) opens.
      new ViewerActionTask(activity, 8).run();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(language));
      settle(activity);
    }
    for (String action : System.getProperty("munseo.action", "").split(",")) {
      if (action.isBlank()) continue;
      new ViewerActionTask(activity, Integer.parseInt(action.trim())).run();
      settle(activity);
      ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
      String save = System.getProperty("munseo.save", "");
      if (asked != null && !save.isEmpty()) {
        System.out.println("picker: " + asked.intent.getAction() + " "
            + asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File(save).getAbsoluteFile())));
        settle(activity);
      }
    }
    for (Dialog shown : ShadowDialog.getShownDialogs())
      if (shown instanceof AlertDialog && shown.isShowing())
        System.out.println("dialog: " + shadowOf((AlertDialog) shown).getTitle());
      else if (shown.isShowing()) printTexts(shown.findViewById(android.R.id.content));
    System.out.println("title: " + activity.titleView.getText());
    System.out.println("status: " + activity.statusView.getText());
    File png = new File(System.getProperty("munseo.png", "target/start.png")).getAbsoluteFile();
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("window: " + png);
  }

  /**
   * A content Uri for the file, as a file manager hands one over: its stream is the file's bytes
   * and its last segment the file's name.
   */
  static Uri contentUri(File file) {
    File source = file.getAbsoluteFile();
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/"
        + Uri.encode(source.getName()));
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(source);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return uri;
  }

  /** Prints a dialog's texts: a menu row by its content description, any other text as shown. */
  private static void printTexts(View view) {
    if (view.getContentDescription() != null) {
      System.out.println("menu: " + view.getContentDescription());
    } else if (view instanceof TextView) {
      System.out.println("menu: " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
    }
  }

  /** Runs the main looper and waits for both executors until neither has work left. */
  static void settle(MainActivity activity) throws Exception {
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      drain(activity.ioExecutor);
      drain(activity.backgroundExecutor);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  private static void drain(ExecutorService executor) throws Exception {
    if (!executor.isShutdown()) executor.submit(() -> { }).get();
  }
}
