/*
 * Robolectric tests drive MainActivity through the DraftaBridge object that it registers on its
 * WebView. They check the JavaScript the activity evaluates last, the intents it starts, the files
 * it writes and what ShareProvider serves. Work posted to the activity's io executor only finishes
 * after idle(), which also runs whatever that work hands back to the UI thread. Most tests build a
 * fresh activity with start(), either empty or with an incoming intent.
 */
package com.evlalia.drafta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private DraftaBridge bridge;

  private void start(Intent intent) {
    // setup() takes the activity through create, start and resume, so onCreate has loaded the page
    // and handled the intent.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The WebView is the only child of the content frame, because onCreate passes it to
    // setContentView.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bridge = (DraftaBridge) shadowOf(web).getJavascriptInterface("Drafta");
  }

  /** Waits for the io thread, then runs what it posted to the UI thread. */
  private void idle() throws Exception {
    // The executor has one thread and runs tasks in order, so once this empty task completes,
    // every write queued before it has finished.
    activity.io.submit(() -> {}).get();
    // Runs the jsCallback and toast calls that io tasks posted through runOnUiThread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastJs() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
  }

  private static String read(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private Intent send(File file) {
    return new Intent(Intent.ACTION_SEND).setType("image/vnd.dwg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
  }

  @Test
  public void startLoadsAppWithBridge() {
    start(null);
    assertEquals(BuildInfo.APP_URL, shadowOf(web).getLastLoadedUrl());
    assertNotNull(bridge);
  }

  @Test
  public void saveWritesChosenFileAndReportsToPage() throws Exception {
    start(null);
    // The quote in the callback id checks that JSONObject.quote escapes it, giving
    // draftaResult("a\"1", true).
    bridge.saveFile("a\"1", "plan.dwg", "image/vnd.dwg", base64("LINE"));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("plan.dwg", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = tmp.newFile();
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(chosen)));
    // The write to the chosen Uri happens on the io thread, so the file and the callback are only
    // checked after idling.
    idle();
    assertEquals("LINE", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));
    assertEquals("draftaResult(\"a\\\"1\", true)", lastJs());
  }

  @Test
  public void cancelledOrUndecodableSaveReportsFalse() throws Exception {
    start(null);
    bridge.saveFile("2", "plan.dwg", "image/vnd.dwg", base64("LINE"));
    // A cancelled picker leaves the Uri null, so onActivityResult reports false at once, with no
    // io work to wait for.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
        Activity.RESULT_CANCELED, null);
    assertEquals("draftaResult(\"2\", false)", lastJs());
    // For data that is not valid base64, the test expects an immediate false and no picker
    // started.
    bridge.saveFile("3", "plan.dwg", "image/vnd.dwg", "not base64!");
    assertEquals("draftaResult(\"3\", false)", lastJs());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void shareOffersFileThroughProvider() throws Exception {
    start(null);
    // The "../" prefix is dropped by cleanName, so the file is served as plan.dwg from the
    // provider's folder.
    bridge.shareFile("../plan.dwg", "image/vnd.dwg", base64("LINE"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("LINE", read(activity.getContentResolver().openInputStream(stream)));
    try (Cursor cursor = activity.getContentResolver().query(stream, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("plan.dwg",
          cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
    }
  }

  @Test
  public void cleanNameKeepsNamesInsideTheirFolder() {
    assertEquals("plan.dxf", ShareProvider.cleanName("/sdcard/../plan.dxf", "x"));
    assertEquals("plan.dxf", ShareProvider.cleanName("C:\\work\\plan.dxf", "x"));
    // Removing : * ? < > | " and the newline leaves " a b.dwg", which trims to "a b.dwg".
    assertEquals("a b.dwg", ShareProvider.cleanName(" a:* b?<>|\".dwg\n", "x"));
    assertEquals("x", ShareProvider.cleanName("..", "x"));
    assertEquals("x", ShareProvider.cleanName("dir/ ", "x"));
    assertEquals("x", ShareProvider.cleanName(null, "x"));
  }

  @Test
  public void receivedFileIsOfferedAndServedOnce() throws Exception {
    // The sent file has no extension, yet the expected pending name is plan.dwg, matching the
    // image/vnd.dwg type of the intent.
    File sent = tmp.newFile("plan");
    Files.write(sent.toPath(), "LINE".getBytes(StandardCharsets.UTF_8));
    start(send(sent));
    idle();
    assertEquals("draftaIncomingFile()", lastJs());
    assertEquals("plan.dwg", bridge.pendingFile());

    WebViewClient client = shadowOf(web).getWebViewClient();
    String url = BuildInfo.BASE_URL + IncomingFiles.URL_PATH;
    // Only the exact BASE_URL plus URL_PATH is intercepted; any other URL returns null and loads
    // normally.
    assertNull(client.shouldInterceptRequest(web, BuildInfo.APP_URL));
    WebResourceResponse first = client.shouldInterceptRequest(web, url);
    assertEquals(200, first.getStatusCode());
    assertEquals("LINE", read(first.getData()));
    // A second request for the same file gets 404, so the received file is handed to the page only
    // once.
    assertEquals(404, client.shouldInterceptRequest(web, url).getStatusCode());

    // A later VIEW intent arrives through onNewIntent, and its application/acad type leads to the
    // expected name plan.dxf.
    controller.newIntent(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(sent), "application/acad"));
    idle();
    assertEquals("plan.dxf", bridge.pendingFile());
    bridge.clearPendingFile();
    assertEquals("", bridge.pendingFile());
  }

  @Test
  public void fileInsideAppDataIsRefused() throws Exception {
    start(null);
    // A file inside the app's own files folder is refused with the open_failed toast and leaves
    // nothing pending.
    File own = new File(activity.getFilesDir(), "secret");
    Files.write(own.toPath(), "LINE".getBytes(StandardCharsets.UTF_8));
    controller.newIntent(send(own));
    idle();
    assertEquals(activity.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast());
    assertEquals("", bridge.pendingFile());
  }

  @Test
  public void vibrateClampsDuration() {
    start(null);
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // The expected durations show vibrate clamping to the range 1 to 1000 ms: 5000 becomes 1000
    // and 0 becomes 1.
    bridge.vibrate(5000);
    assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    bridge.vibrate(0);
    assertEquals(1, shadowOf(vibrator).getMilliseconds());
  }

  @Test
  public void themeColoursTheFrame() {
    start(null);
    // The colours expected here are the two that setDark picks, white for light and 0xFF202124 for
    // dark.
    bridge.theme("light");
    assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
    assertEquals(0xFFFFFFFF, shadowOf(web).getBackgroundColor());
    bridge.theme("dark");
    assertEquals(0xFF202124, activity.getWindow().getNavigationBarColor());
    assertEquals(0xFF202124, shadowOf(web).getBackgroundColor());
  }

  @Test
  public void openUrlViewsItOutsideUnlessEmpty() {
    start(null);
    // An empty URL starts no activity, while a real one is opened with ACTION_VIEW.
    bridge.openUrl("");
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge.openUrl("https://example.org/help");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/help", view.getDataString());
  }
}
