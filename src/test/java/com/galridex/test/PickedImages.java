/*
 * Simulates a gallery pick in tests. pick writes a blank PNG to the app cache, registers this
 * provider under its authority and returns a content Uri for it. Any query through that authority
 * answers a one-row cursor whose DATA column holds the written file's path. The path is kept in a
 * static field, so only the latest pick is answered, whatever Uri is queried.
 */
package com.galridex.test;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The gallery as the picker answers: one picked image, a content Uri whose MediaStore DATA column is the file's path. */
public class PickedImages extends ContentProvider {
    private static final String AUTHORITY = "com.galridex.test.images";
    /**
     * Set by pick and read by query; it is null until the first pick.
     */
    private static String sPath;

    /** Writes a square PNG of the given size to the cache and answers its Uri in the gallery. */
    public static Uri pick(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap is fully transparent; quality 100 is ignored for lossless
            // PNG.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sPath = file.getAbsolutePath();
        // The provider is set up again on every pick, and query reads the static path.
        Robolectric.setupContentProvider(PickedImages.class, AUTHORITY);
        return Uri.parse("content://" + AUTHORITY + "/images/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are ignored; the cursor always has the
        // single DATA column and one row.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[]{sPath});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
