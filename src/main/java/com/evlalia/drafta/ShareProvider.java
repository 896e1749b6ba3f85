/*
 * Serves the files that share() writes into the cache's "shared" folder as read-only content Uris
 * under the com.evlalia.drafta.share authority. uriOf builds such a Uri from a file's name. fileOf
 * maps a Uri back through cleanName, so every lookup resolves to a direct child of folder().
 * query, getType and openFile all resolve their file through fileOf; insert, update and delete
 * throw.
 */
package com.evlalia.drafta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Lets the app that receives a share read the shared file, read-only, from
 * the "shared" folder of the app's cache.
 */
public final class ShareProvider extends ContentProvider {

  static final String AUTHORITY = "com.evlalia.drafta.share";

  static File folder(Context context) {
    return new File(context.getCacheDir(), "shared");
  }

  /** The content Uri under which a file of folder() is served. */
  static Uri uriOf(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY)
        .appendPath(file.getName()).build();
  }

  /**
   * Drops any folder part and the characters that file names may not hold,
   * and trims; null, blank and all-dot names give the fallback.
   */
  static String cleanName(String candidate, String fallback) {
    if (candidate == null) return fallback;
    // Keeps what follows the later of the last slash or backslash, so "C:\work\plan.dxf" gives
    // "plan.dxf"; with neither present the max is -1 and the whole string is kept.
    String name = candidate.substring(
        Math.max(candidate.lastIndexOf('/'), candidate.lastIndexOf('\\')) + 1);
    // Control characters and the characters " * : < > ? | are removed before trimming, so "dir/ "
    // trims down to empty.
    name = name.replaceAll("[\\x00-\\x1f\\x7f\"*:<>?|]", "").trim();
    // A name made only of dots, such as "..", would name the folder itself or its parent, so it
    // gives the fallback.
    return name.isEmpty() || name.matches("\\.+") ? fallback : name;
  }

  private File fileOf(Uri uri) {
    // A Uri with no path segment yields null here, which cleanName turns into "drawing".
    return new File(folder(getContext()), cleanName(uri.getLastPathSegment(), "drawing"));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    File file = fileOf(uri);
    // A missing file yields no cursor at all rather than an empty one.
    if (!file.isFile()) return null;
    MatrixCursor cursor = new MatrixCursor(
        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
    // The single row carries the cleaned name and the byte length, which receivers read as the
    // display name and size.
    cursor.addRow(new Object[]{file.getName(), file.length()});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String name = fileOf(uri).getName();
    // Without a dot, lastIndexOf gives -1 and the whole lower-cased name is looked up; an unknown
    // extension falls back to application/octet-stream.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored, and a missing file makes open throw FileNotFoundException.
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("read-only");
  }
}
