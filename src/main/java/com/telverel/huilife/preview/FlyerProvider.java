/*
 * Serves JPEG files from the app cache folder "flyer-shares" to other apps through content URIs,
 * read-only. Each request resolves a single-segment URI to an existing file directly in that
 * folder; openFile() opens it and query() reports its name and size.
 */
package com.telverel.huilife.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FlyerProvider extends ContentProvider {
    /**
     * Accepts only one path segment of 36 lowercase hex digits or hyphens plus ".jpg". The
     * canonical-parent check rejects any name that resolves outside the folder, and missing files
     * are rejected too.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 1 || uri.getLastPathSegment() == null || !uri.getLastPathSegment().matches("[a-f0-9-]{36}\\.jpg")) throw new FileNotFoundException();
        File root = new File(getContext().getCacheDir(), "flyer-shares");
        File file = new File(root, uri.getLastPathSegment());
        try {
            if (!file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile()) || !file.isFile()) throw new FileNotFoundException();
        } catch (IOException ignored) {
            throw new FileNotFoundException();
        }
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    /**
     * Without a projection, it reports the display name and size. Requested columns other than
     * those two are filled with null, and an unresolvable URI returns null instead of throwing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = file(uri);
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                row[index] = projection[index].equals(OpenableColumns.SIZE) ? file.length() : projection[index].equals(OpenableColumns.DISPLAY_NAME) ? file.getName() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Files cannot be inserted, changed or deleted through the provider.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
