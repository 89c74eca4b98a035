package com.selmemex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the phone's media store, the provider of the "media" authority:
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY). Each inserted
 * row is kept with a file of its own under the app's files (its DATA column), into which
 * openOutputStream on the row's uri writes (MediaStore.Images.Media.insertImage writes the JPEG
 * there; the stream is handed over through Robolectric's registry, as its ParcelFileDescriptors
 * need java.io opened to the tests); update and delete change the kept rows; a query answers the
 * asked columns of the row of the uri, or of every row.
 */
public class MediaStoreStandIn extends ContentProvider {
	private final Map<Long, ContentValues> rows = new LinkedHashMap<Long, ContentValues>();
	private long lastID = 0;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns._ID, ++lastID);
		final File file = new File(getContext().getFilesDir(), "DCIM/" + lastID + ".jpg");
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		rows.put(lastID, row);
		file.getParentFile().mkdirs();
		Uri item = ContentUris.withAppendedId(uri, lastID);
		shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
			try {
				return new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		return item;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return rows.values().remove(row(uri)) ? 1 : 0;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Selection, its arguments and sortOrder are ignored here, unlike Android's media
		// provider, which filters and orders rows by them.
		MatrixCursor cursor = new MatrixCursor(projection);
		String id = uri.getLastPathSegment();
		for (ContentValues row : rows.values()) {
			if (!id.matches("\\d+") || id.equals(row.getAsString(MediaStore.MediaColumns._ID))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public synchronized String getType(Uri uri) {
		ContentValues row = row(uri);
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	/** The row of an item's uri (.../media/ID); null for the whole collection. */
	private ContentValues row(Uri uri) {
		String last = uri.getLastPathSegment();
		return last.matches("\\d+") ? rows.get(Long.parseLong(last)) : null;
	}
}
