package com.fenterix.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class LogProvider extends ContentProvider {

    private static final String NAME = "mh4u-log.txt";

    private static final String ZIP = "mh4u-log.zip";

    private static final String AUTHORITY_SUFFIX = ".logs";

    static File report(Context context) {
        return report(context, false);
    }

    static File report(Context context, boolean zip) {
        return new File(context.getCacheDir(), zip ? ZIP : NAME);
    }

    static Uri uri(Context context, boolean zip) {
        return Uri.parse("content://" + context.getPackageName()
                + AUTHORITY_SUFFIX + "/" + (zip ? ZIP : NAME));
    }

    private static boolean zip(Uri uri) {
        return uri != null && ZIP.equals(uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        return zip(uri) ? "application/zip" : "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The requested mode is ignored and the descriptor is always read-only. A missing report
        // raises FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(report(getContext(), zip(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        boolean zip = zip(uri);
        // With no projection both name and size are returned. Requested columns other than these
        // two come back as null.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = zip ? ZIP : NAME;
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                // File.length gives 0 for a missing report, so the size reads 0 instead of
                // failing.
                row[i] = report(getContext(), zip).length();
            } else {
                row[i] = null;
            }
        }
        // Always exactly one row, describing the single report file.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because files are located on each call from getContext().
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
