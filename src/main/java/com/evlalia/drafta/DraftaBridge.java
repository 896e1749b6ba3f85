package com.evlalia.drafta;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface through which the web app reaches native features.
 */
final class DraftaBridge {

  private final MainActivity activity;

  DraftaBridge(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns null for both null input and malformed base64, so callers need only one failure check.
   */
  private static byte[] decode(String base64) {
    if (base64 == null) return null;
    try {
      return Base64.decode(base64, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Starts saving the given base64 content; the result is reported back to
   * the page through jsCallback() with the callback id.
   */
  @JavascriptInterface
  public void saveFile(final String callbackId, final String name,
                       final String mime, final String base64) {
    final byte[] bytes = decode(base64);
    // JavascriptInterface methods run on a WebView background thread, so activity work is posted
    // to the UI thread.
    activity.runOnUiThread(() -> {
      if (bytes == null) activity.jsCallback(callbackId, false);
      else activity.startSave(callbackId, name, mime, bytes);
    });
  }

  /** Shares the given base64 content; undecodable input shows a toast. */
  @JavascriptInterface
  public void shareFile(final String name, final String mime, final String base64) {
    final byte[] bytes = decode(base64);
    if (bytes == null) {
      activity.runOnUiThread(() -> activity.toast(R.string.share_failed));
      return;
    }
    activity.share(name, mime, bytes);
  }

  /** Name of the file received from another app, or "" if none is pending. */
  @JavascriptInterface
  public String pendingFile() {
    return activity.incoming.pendingName();
  }

  /** Drops the pending received file. */
  @JavascriptInterface
  public void clearPendingFile() {
    activity.incoming.clear();
  }

  @JavascriptInterface
  @SuppressWarnings("deprecation") // VibrationEffect needs O; one-shot API 26+
  public void vibrate(int ms) {
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // Clamped to 1..1000 ms, e.g. 5000 becomes 1000 and 0 or -3 become 1, because createOneShot
    // rejects non-positive durations.
    long duration = Math.max(1, Math.min(ms, 1000));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(duration);
    }
  }

  @JavascriptInterface
  public void theme(final String value) {
    // A null value also selects dark.
    final boolean dark = !"light".equals(value); // anything but "light" means dark
    activity.runOnUiThread(() -> activity.setDark(dark));
  }

  @JavascriptInterface
  public void openUrl(final String url) {
    // Null or empty URLs are dropped here and never reach openExternal.
    if (url == null || url.isEmpty()) return;
    activity.runOnUiThread(() -> activity.openExternal(url));
  }
}
