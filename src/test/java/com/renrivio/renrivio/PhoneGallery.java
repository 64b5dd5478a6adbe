/*
 * A ContentProvider registered under the authority "media" that answers image queries from a
 * static list of rows. install() must run first in each test: it empties the list, makes a
 * temporary directory and registers the provider. take() writes JPEG files into that directory and
 * adds one row per photo, and query() maps the requested columns onto those rows. Insert, delete
 * and update change nothing.
 */
package com.renrivio.renrivio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's MediaStore (Robolectric has no media provider): the JPEG files a test
 * writes, listed as image rows under the "media" authority, with no thumbnails.
 */
public class PhoneGallery extends ContentProvider {

    /**
     * The list is static, so it is shared by every provider instance. Each row is {id, bucket,
     * file name, absolute path}.
     */
    private static final List<String[]> rows = new ArrayList<>();
    private static File dir;

    /** An empty gallery, registered for this test. */
    public static void install() throws IOException {
        rows.clear();
        dir = Files.createTempDirectory("gallery").toFile();
        dir.deleteOnExit();
        Robolectric.setupContentProvider(PhoneGallery.class, "media");
    }

    /** Takes count photos into the album (bucket); returns their paths in the order taken. */
    public static List<String> take(String album, int count) throws IOException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids start at 1 and run on across albums, because they come from the total row count.
            int id = rows.size() + 1;
            // Each colour channel is derived from the id. Id 1 gives red 40, green 90 and blue
            // 150. Id 2 gives 80, 180 and 300 % 256 = 44.
            File file = Steps.photo(new File(dir, "IMG_" + id + ".jpg"), 64, 48, (id * 40 % 256) << 16 | (id * 90 % 256) << 8 | id * 150 % 256);
            file.deleteOnExit();
            rows.add(new String[]{String.valueOf(id), album, file.getName(), file.getAbsolutePath()});
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has exactly the requested columns. Any URI other than external images
        // gets zero rows.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            return cursor;
        }
        for (String[] row : rows) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                // Requested columns other than the four stored ones are filled with "0".
                values[c] = column.equals(MediaStore.Images.Media._ID) ? row[0]
                        : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? row[1]
                        : column.equals(MediaStore.Images.Media.DISPLAY_NAME) ? row[2]
                        : column.equals(MediaStore.Images.Media.DATA) ? row[3]
                        : column.equals(MediaStore.Images.Media.ORIENTATION) ? "0" : "0";
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider was created successfully.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
