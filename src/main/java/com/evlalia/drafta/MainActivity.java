package com.evlalia.drafta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's only screen: a full-window WebView showing the web app, with
 * DraftaBridge registered as the page's "Drafta" interface.
 */
public final class MainActivity extends Activity {

  private static final int REQUEST_SAVE = 1;

  /** Background thread for file copies and writes. */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  IncomingFiles incoming;

  private WebView web;
  /** The save waiting for the picker's answer. */
  private String saveId;
  private byte[] saveBytes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    incoming = new IncomingFiles(this);
    web = new WebView(this);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new DraftaBridge(this), "Drafta");
    web.setWebViewClient(new WebViewClient() {
      @Override
      @SuppressWarnings("deprecation") // the request variant hands its URL on to this one
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return (BuildInfo.BASE_URL + IncomingFiles.URL_PATH).equals(url)
            ? incoming.response() : null;
      }
    });
    web.loadUrl(BuildInfo.APP_URL);
    incoming.receive(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    incoming.receive(intent);
  }

  @Override
  protected void onDestroy() {
    io.shutdown();
    super.onDestroy();
  }

  void toast(int message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  private void js(String script) {
    web.evaluateJavascript(script, null);
  }

  /** Reports a save's result to the page as draftaResult(callbackId, ok). */
  void jsCallback(String callbackId, boolean ok) {
    js("draftaResult(" + JSONObject.quote(callbackId) + ", " + ok + ")");
  }

  /** Tells the page that Drafta.pendingFile() has a file for it. */
  void onIncomingFile() {
    js("draftaIncomingFile()");
  }

  /** Asks the user where to save; onActivityResult writes the bytes there. */
  void startSave(String callbackId, String name, String mime, byte[] bytes) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime)
        .putExtra(Intent.EXTRA_TITLE, name);
    saveId = callbackId;
    saveBytes = bytes;
    try {
      startActivityForResult(intent, REQUEST_SAVE);
    } catch (ActivityNotFoundException e) {
      jsCallback(callbackId, false);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_SAVE) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    final String id = saveId;
    final byte[] bytes = saveBytes;
    saveId = null;
    saveBytes = null;
    final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) {
      jsCallback(id, false);
      return;
    }
    io.execute(() -> {
      boolean ok;
      try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
        if (out == null) throw new IOException("no stream");
        out.write(bytes);
        ok = true;
      } catch (Exception e) {
        ok = false;
      }
      final boolean result = ok;
      runOnUiThread(() -> jsCallback(id, result));
    });
  }

  /** Writes the bytes into ShareProvider's folder and opens the share sheet for them. */
  void share(String name, String mime, byte[] bytes) {
    File dir = ShareProvider.folder(this);
    File file = new File(dir, ShareProvider.cleanName(name, "drawing"));
    try {
      dir.mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        out.write(bytes);
      }
    } catch (IOException e) {
      runOnUiThread(() -> toast(R.string.share_failed));
      return;
    }
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, ShareProvider.uriOf(file))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    runOnUiThread(() -> startActivity(Intent.createChooser(send, null)));
  }

  /** Colours the status bar, navigation bar and WebView background after the page's theme. */
  @SuppressWarnings("deprecation") // setSystemUiVisibility still works on current SDKs
  void setDark(boolean dark) {
    int color = dark ? 0xFF202124 : 0xFFFFFFFF;
    getWindow().setStatusBarColor(color);
    getWindow().setNavigationBarColor(color);
    web.setBackgroundColor(color);
    // Dark status bar icons on the light bar, so they stay readable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      getWindow().getDecorView().setSystemUiVisibility(
          dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  /** Opens the URL in whatever app handles it. */
  void openExternal(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException ignored) {
      // Nothing on the device opens this URL.
    }
  }
}
