/*
 * Stand-in for the device's media store, which Robolectric does not have: a ContentProvider for
 * the authority "media" that indexes a file inserted with a "_data" value under a
 * content://media/external/file/<id> URI, and answers "_data" and "_display_name" for it.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    public static final Uri FILES = Uri.parse("content://media/external/file");
    private static final String DATA = "_data";
    private static final String DISPLAY_NAME = "_display_name";

    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(DATA));
        return ContentUris.withAppendedId(FILES, paths.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{DATA, DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > paths.size()) {
            return cursor;
        }
        String path = paths.get((int) id - 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (DATA.equals(columns[i])) {
                row[i] = path;
            } else if (DISPLAY_NAME.equals(columns[i])) {
                row[i] = new File(path).getName();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Gives null for every URI, while the device's media store reports the MIME type of an indexed
     * item.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Deletes nothing and reports 0 rows, unlike the device's media store, which removes matching
     * rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
