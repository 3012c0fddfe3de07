/*
 * Drives MainActivity through the update check, download and install against a local HTTP server
 * that serves a temporary folder. Each test writes version.json and a package into that folder
 * with publish(), launches the activity, and then checks the dialogs, the cached file, the intents
 * and the activity's update fields. serve() must store the server address in the app preferences
 * before any activity is built, because the check at start reads it. apk() builds a real package
 * so that the downloaded bytes can be compared and hashed.
 */
package kr.co.dorlavo.munseo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.pdfview.DocumentUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import kr.co.dorlavo.munseo.stubs.UpdateServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checking for, downloading and installing an update against the stand-in update server: the
 * check at start and from the menu, the download with its checks, and the install.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * The same name is used for the served file and for the cached copy under "updates/", and the
   * install URI path has to end with it.
   */
  static final String APK = "munseo-workshop-mobile-v1.0.1.apk";

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  File served;
  HttpServer server;

  @Before
  public void serve() throws Exception {
    // The language is static and shared across tests, so it is cleared before and after each test
    // to get the Korean texts asserted below.
    DocumentUtils.language = null;
    served = temp.newFolder("served");
    // Port 0 lets the system pick a free port; the real one is read back from getAddress() in the
    // next line.
    server = UpdateServer.start(served.toPath(), 0);
    pointAt("http://127.0.0.1:" + server.getAddress().getPort());
  }

  @After
  public void stop() {
    server.stop(0);
    DocumentUtils.language = null;
  }

  @Test
  public void newerVersionIsOfferedDownloadedAndInstalledAfterThePermission() throws Exception {
    byte[] apk = apk(2, "1.0.1");
    // publish() derives the name "1.0.1" from code 2, and the hash matches the bytes, so the
    // download passes its checks.
    publish(2, apk, sha256(apk));
    MainActivity activity = launch();
    // The silent check at start finds version 2 (the app is 1).
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("새 버전 1.0.1", shadowOf(offer).getTitle().toString());
    assertEquals("표 편집을 고쳤습니다", shadowOf(offer).getMessage().toString());
    // The click only posts work to the main looper; idling runs it, which is what starts the
    // download and shows the progress dialog.
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.updating);
    assertTrue(activity.progressDialog.isShowing());
    AppStart.settle(activity);
    File saved = new File(activity.getCacheDir(), "updates/" + APK);
    assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    // Once the download ends, the busy flag is cleared and the progress dialog reference is
    // dropped.
    assertTrue(!activity.updating && activity.progressDialog == null);
    // Installs are not allowed yet: the settings path.
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("설치 권한이 필요합니다", shadowOf(ask).getTitle().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The settings screen is started for a result, so the install waits until that result comes
    // back.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
    assertEquals("package:kr.co.dorlavo.munseo", settings.getDataString());
    // Installs are allowed first, and only then is the settings result delivered; that result is
    // what starts the install intent checked below.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The package goes out as a content URI from the app's own authority, with a read grant,
    // rather than as a file path.
    assertEquals("content", install.getData().getScheme());
    assertEquals("kr.co.dorlavo.munseo.updates", install.getData().getAuthority());
    assertTrue(install.getData().getPath().endsWith("/" + APK));
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("설치 화면에서 업데이트를 마치세요", activity.statusView.getText().toString());
    // The pending package is cleared once the install screen has been started.
    assertNull(activity.pendingUpdateApk);
  }

  @Test
  public void sameVersionIsSilentAtStartAndUpToDateFromTheMenu() throws Exception {
    byte[] apk = apk(1, "1.0.0");
    publish(1, apk, sha256(apk));
    MainActivity activity = launch();
    // Equal version codes give no dialog at start; only the menu check reports being up to date,
    // as a toast.
    assertNull(ShadowDialog.getLatestDialog());
    checkFromMenu(activity);
    assertEquals("최신 버전을 쓰고 있습니다", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void wrongSha256IsRefusedAndTheFileRemoved() throws Exception {
    byte[] apk = apk(2, "1.0.1");
    // The hash of other bytes makes the size-or-hash check fail after the download.
    publish(2, apk, sha256("other".getBytes(StandardCharsets.UTF_8)));
    MainActivity activity = launch();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.settle(activity);
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("업데이트를 받을 수 없습니다", shadowOf(error).getTitle().toString());
    assertEquals("업데이트 파일의 크기 또는 SHA-256이 일치하지 않습니다.", shadowOf(error).getMessage().toString());
    // The updates folder still exists but is empty: list() on a missing folder gives null and
    // would fail this assertion.
    assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
    assertTrue(!activity.updating && activity.progressDialog == null && activity.pendingUpdateApk == null);
  }

  @Test
  public void checkErrorsAreOnlyLoggedAtStartAndShownOnDemand() throws Exception {
    // Nothing published: the server answers 404.
    MainActivity activity = launch();
    // At start a failed check shows nothing; the same 404 shows an error dialog only when the
    // check is asked for from the menu.
    assertNull(ShadowDialog.getLatestDialog());
    checkFromMenu(activity);
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("업데이트를 확인할 수 없습니다", shadowOf(error).getTitle().toString());
    assertEquals("버전 정보를 가져오지 못했습니다.", shadowOf(error).getMessage().toString());
  }

  private void pointAt(String base) {
    // Mode 0 is a private file; commit() writes synchronously, so the value is in place before the
    // activity reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("munseo_ui", 0).edit()
        .putString("update_base", base).commit();
  }

  private void publish(long versionCode, byte[] apk, String sha256) throws Exception {
    Files.write(new File(served, APK).toPath(), apk);
    // The version name is "1.0." plus code minus one, so code 2 gives "1.0.1" and code 1 gives
    // "1.0.0"; the notes text is fixed and appears as the offer's message.
    Files.writeString(new File(served, "version.json").toPath(), "{\"versionCode\":" + versionCode
        + ",\"versionName\":\"1.0." + (versionCode - 1) + "\",\"apkFile\":\"" + APK
        + "\",\"sha256\":\"" + sha256 + "\",\"notes\":\"표 편집을 고쳤습니다\"}");
  }

  private static MainActivity launch() throws Exception {
    // setup() takes the activity through create, start and resume, which is where the check at
    // start is triggered.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().get();
    AppStart.settle(activity);
    return activity;
  }

  /** Opens the menu with its button and clicks the "check for updates" row. */
  static void checkFromMenu(MainActivity activity) throws Exception {
    activity.menuButton.performClick();
    // Each menu row's content description starts with its title followed by ", ", so matching on
    // that prefix picks the update row.
    String title = DocumentUtils.getLocalizedString(activity, R.string.check_for_updates) + ", ";
    // menuRows collects the rows of the menu dialog just opened; every row whose description
    // matches gets clicked.
    for (View row : StartScreenTest.menuRows(
        ShadowDialog.getLatestDialog().getWindow().getDecorView(), new java.util.ArrayList<>()))
      if (row.getContentDescription().toString().startsWith(title)) row.performClick();
    AppStart.settle(activity);
  }

  /** A real package made with aapt: this app's id with the given version and an empty app. */
  private byte[] apk(int versionCode, String versionName) throws Exception {
    File dir = temp.newFolder();
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"kr.co.dorlavo.munseo\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
        + versionName + "\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
    File out = new File(dir, "out.apk");
    // aapt packages only the manifest: -f overwrites, -M gives the manifest, -I supplies the
    // framework resources that the android: attributes need, and -F names the output.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath())
        .redirectErrorStream(true).start();
    // The output is read to the end before waitFor() so the process can't block on a full pipe; it
    // then serves as the failure message.
    String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(log, 0, aapt.waitFor());
    return Files.readAllBytes(out.toPath());
  }

  private static String sha256(byte[] bytes) throws Exception {
    // HexFormat.of() gives lowercase hex with no separators, the form written into version.json.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}
