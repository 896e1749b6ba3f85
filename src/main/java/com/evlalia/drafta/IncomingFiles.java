package com.evlalia.drafta;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Holds one file handed to the app through a VIEW or SEND intent. The file
 * is copied into the cache and served to the web app once.
 *
 * Threading: receive() copies on the io executor, the rest is synchronized.
 */
final class IncomingFiles {

  /** Request path at which the pending file is served. */
  static final String URL_PATH = "/__native/pending-file";
  /** Largest accepted file, 150 MiB. */
  private static final long MAX_BYTES = 150L * 1024 * 1024;

  /** Thrown by the copy loop once MAX_BYTES is exceeded. */
  private static final class TooLarge extends IOException {}

  private final MainActivity activity;
  private final File dir;

  private File file;
  private String name = "";
  /**
   * Set once response() hands out the file; from then on pendingName() reports nothing for it.
   */
  private boolean served;

  IncomingFiles(MainActivity activity) {
    this.activity = activity;
    dir = new File(activity.getCacheDir(), "incoming");
    // Each file gets a fresh temp name, so leftovers are removed here.
    File[] leftovers = dir.listFiles();
    if (leftovers != null) for (File stale : leftovers) stale.delete();
  }

  synchronized String pendingName() {
    // Returns "" after serving, even though the file stays on disk until clear() or set() deletes
    // it.
    return file != null && !served ? name : "";
  }

  synchronized void clear() {
    if (file != null) file.delete();
    file = null;
    name = "";
    served = false;
  }

  /** Replaces the pending file, deleting the previous one. */
  private synchronized void set(File payload, String fileName) {
    if (file != null) file.delete();
    file = payload;
    name = fileName;
    served = false; // a share after an unread one re-offers the new drawing
  }

  /**
   * Serves the pending file once; afterwards, or with nothing pending,
   * answers 404.
   */
  WebResourceResponse response() {
    final File current;
    synchronized (this) {
      // The test and the mark happen under one lock, so two concurrent requests cannot both
      // receive the file. The stream is opened after the lock is released.
      current = file != null && !served ? file : null;
      if (current != null) served = true;
    }
    if (current != null) {
      try {
        return new WebResourceResponse("application/octet-stream", null, 200, "OK",
            WebAssets.headers("no-store"), new FileInputStream(current));
      } catch (IOException e) {
        // Raced away by a clear(), or the file is gone: answered below.
      }
    }
    // This 404 is also the answer to every fetch after the first one, so reloading the URL returns
    // nothing.
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
        WebAssets.headers("no-store"),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Copies the file of a VIEW or SEND intent into the cache off the UI
   * thread and reports it to the activity.
   */
  void receive(Intent intent) {
    final Uri uri = uriOf(intent);
    if (uri == null) return;
    // String.valueOf turns a missing scheme into "null", which the check below rejects.
    final String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
    if (!scheme.equals("content") && !scheme.equals("file")) return;
    final String mime = intent.getType();
    activity.io.execute(() -> {
      File target = null;
      try {
        if (scheme.equals("file") && insideAppData(uri)) throw new IOException("not readable");
        ContentResolver cr = activity.getContentResolver();
        long size = -1;
        String resolved = null;
        if (scheme.equals("content")) {
          // Name and size lookup is best effort; a failing provider is ignored.
          try (Cursor cursor = cr.query(uri,
              new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
              null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
              int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              if (nameIndex >= 0 && !cursor.isNull(nameIndex))
                resolved = cursor.getString(nameIndex);
              int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
              // -1 means unknown, and the copy loop has the last word on size regardless.
              if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
                size = cursor.getLong(sizeIndex);
            }
          } catch (RuntimeException ignored) {}
        }
        if (resolved == null || resolved.trim().isEmpty()) resolved = uri.getLastPathSegment();
        final String shownName = displayName(resolved, mime);
        // A provider-reported size above the limit stops here before any copy. For example, a
        // reported 200 MiB shows the too-large toast.
        if (size > MAX_BYTES) {
          activity.runOnUiThread(() -> activity.toast(R.string.too_large));
          return;
        }

        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no cache dir");
        // The size is counted while copying, since a provider may report none.
        target = File.createTempFile("incoming", ".bin", dir);
        try (InputStream input = cr.openInputStream(uri);
             OutputStream output = new FileOutputStream(target)) {
          if (input == null) throw new IOException("no stream");
          // 1 << 16 gives a 65536-byte buffer.
          byte[] buffer = new byte[1 << 16];
          long total = 0;
          int read;
          while ((read = input.read(buffer)) != -1) {
            total += read;
            // The limit is checked before writing, so the cache file never exceeds MAX_BYTES
            // (157286400 bytes).
            if (total > MAX_BYTES) throw new TooLarge();
            output.write(buffer, 0, read);
          }
        }

        set(target, shownName);
        // set() runs before this callback, so pendingName() already returns the new name when
        // onIncomingFile runs.
        activity.runOnUiThread(activity::onIncomingFile);
      } catch (TooLarge tooLarge) {
        // target is non-null here, because TooLarge is thrown only after createTempFile.
        target.delete();
        activity.runOnUiThread(() -> activity.toast(R.string.too_large));
      } catch (Exception e) {
        if (target != null) target.delete();
        activity.runOnUiThread(() -> activity.toast(R.string.open_failed));
      }
    });
  }

  /** Whether a file:// URI resolves into this app's own data directory. */
  private boolean insideAppData(Uri uri) throws IOException {
    String path = uri.getPath();
    // A file URI without a path is treated as inside the data directory, so it is refused.
    if (path == null) return true;
    // Canonical paths resolve symlinks and "..", so both sides are compared in their real form.
    String base = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    // The separator suffix keeps a sibling directory whose name merely starts with dataDir from
    // matching.
    return target.equals(base) || target.startsWith(base + File.separator);
  }

  private static Uri uriOf(Intent intent) {
    if (intent == null) return null;
    String action = intent.getAction();
    if (Intent.ACTION_VIEW.equals(action)) return intent.getData();
    if (!Intent.ACTION_SEND.equals(action)) return null;
    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
        : legacyStream(intent);
    // Some senders put the stream only in ClipData; only the first item is used.
    if (uri == null) {
      ClipData clip = intent.getClipData();
      if (clip != null && clip.getItemCount() > 0) uri = clip.getItemAt(0).getUri();
    }
    return uri;
  }

  private static Uri legacyStream(Intent intent) {
    // getParcelableExtra(String) has been deprecated since Tiramisu; the
    // typed variant above takes over from there.
    @SuppressWarnings("deprecation")
    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    return uri;
  }

  /**
   * Cleans the name and, when it has no extension, adds one guessed from
   * the MIME type.
   */
  static String displayName(String candidate, String mime) {
    String name = ShareProvider.cleanName(candidate, "drawing");
    if (name.indexOf('.') < 0 && mime != null) {
      String type = mime.toLowerCase(Locale.ROOT);
      // For example, "plan" with image/vnd.dwg becomes "plan.dwg". A name that already contains a
      // dot keeps its extension.
      if (type.contains("dwg")) return name + ".dwg";
      if (type.contains("dxf") || type.equals("application/acad")) return name + ".dxf";
    }
    return name;
  }
}
