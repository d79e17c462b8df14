/*
 * Acts as Android's MediaStore provider in memory: each row sits in a map keyed by its item URI,
 * and its content lives in a cache file. Ids come from one counter shared by all collections,
 * starting at 1. query finds a collection's rows by URI prefix and takes SIZE from the file's
 * length. openFile creates the file on demand, so an app can write to an item it has only
 * inserted. The map methods share the provider's lock.
 */
package io.valnonia.cctui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Plays Android's MediaStore provider in the tests: rows, each with a file of content. */
public class TestMediaStore extends ContentProvider {
  /**
   * A LinkedHashMap lets query list rows in insertion order.
   */
  private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
  private long nextId = 1;

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Adds an item with its content, as another app would. */
  synchronized Uri add(Uri collection, String name, String mime, byte[] content) throws Exception {
    final ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    final Uri row = insert(collection, values);
    Files.write(file(row).toPath(), content);
    return row;
  }

  synchronized ContentValues row(Uri uri) {
    return rows.get(uri);
  }

  synchronized byte[] content(Uri uri) throws Exception {
    return Files.readAllBytes(file(uri).toPath());
  }

  @Override
  public synchronized Uri insert(Uri collection, ContentValues values) {
    // The first insert gets id 1. The download test relies on this when it expects the saved row
    // at Downloads/1.
    final long id = nextId++;
    // This copies the caller's values, so later changes to that object leave the row alone.
    final ContentValues row = new ContentValues(values);
    row.put(MediaStore.MediaColumns._ID, id);
    // The modified date is 1000 plus the id, for example 1003 for id 3.
    row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1000 + id);
    final Uri uri = ContentUris.withAppendedId(collection, id);
    rows.put(uri, row);
    return uri;
  }

  /** Lists a collection's rows, or the one row named; the size is that of the row's file. */
  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    final MatrixCursor cursor = new MatrixCursor(projection);
    for (final Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
      // The trailing slash matters: .../images/media matches .../images/media/2 but not
      // .../images/media2.
      if (row.getKey().equals(uri) || row.getKey().toString().startsWith(uri + "/")) {
        final Object[] values = new Object[projection.length];
        for (int index = 0; index < projection.length; ++index) {
          // File.length gives 0 when no file has been written, so an inserted but unwritten item
          // reports size 0.
          values[index] = MediaStore.MediaColumns.SIZE.equals(projection[index])
              ? file(row.getKey()).length() : row.getValue().get(projection[index]);
        }
        cursor.addRow(values);
      }
    }
    return cursor;
  }

  @Override
  public synchronized String getType(Uri uri) {
    return rows.containsKey(uri)
        ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    rows.get(uri).putAll(values);
    return 1;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    // This gives 1 when a row was removed and 0 when there was none. Only the row goes; its file
    // stays on disk.
    return rows.remove(uri) == null ? 0 : 1;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // MODE_CREATE is added so that a writer, such as the camera, can open an item whose file does
    // not exist yet.
    return ParcelFileDescriptor.open(file(uri),
        ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
  }

  private File file(Uri uri) {
    return new File(getContext().getCacheDir(), "media" + uri.getPath().replace('/', '-'));
  }
}
