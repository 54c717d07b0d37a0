package io.github.ixvovio.heavenfall.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import io.github.ixvovio.heavenfall.ApkProviderRules;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands out the update APK from the downloads folder for the installation hand-off, and
 * nothing else: only single-segment addresses resolved by {@link ApkProviderRules}, opened
 * read-only, with the APK MIME type.
 */
public final class ApkProvider extends ContentProvider {
	static final String MIME = "application/vnd.android.package-archive";
	/**
	 * The authority is the package name plus this suffix, so uri() and the declared provider must
	 * agree.
	 */
	private static final String AUTHORITY_SUFFIX = ".apkfiles";

	/** The address the hand-off points the installer at: exactly what {@link #file} reads. */
	static Uri uri(Context context, String apkFileName) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(context.getPackageName() + AUTHORITY_SUFFIX)
			.appendPath(apkFileName)
			.build();
	}

	/** The one file behind the address, or null for any address this door will not open. */
	private File file(Uri uri) {
		Context context = getContext();
		// Only exactly one path segment is accepted; the bare root and nested paths are refused.
		if (context == null || uri == null || uri.getPathSegments().size() != 1) {
			return null;
		}
		return ApkProviderRules.resolve(
			Locations.places(context).downloads,
			uri.getLastPathSegment()
		);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than "r", such as "w" or "rw", is refused as not found.
		File file = "r".equals(mode) ? file(uri) : null;
		if (file == null) {
			throw new FileNotFoundException("no such file");
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder
	) {
		File file = file(uri);
		if (file == null) {
			// An address this provider will not open gets no cursor at all.
			return null;
		}
		if (projection == null) {
			// A null projection means the two default columns: name and size.
			projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		}
		// Columns other than name and size stay null in the single row.
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				row[i] = file.length();
			}
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return MIME;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writing is never supported: insert gives null, and delete and update change 0 rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri,
		ContentValues values,
		String selection,
		String[] selectionArgs) {
		return 0;
	}
}
