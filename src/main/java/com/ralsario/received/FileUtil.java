package com.ralsario.received;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Resolves a content URI of another provider (e.g. a gallery's media store) to its local path.
 */
public class FileUtil {

    /**
     * @return the provider's DATA column for the URI, or null when it has none
     */
    static String getFilePathFromContentUri(Uri uri, Activity activity) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};
        // Only the DATA column is asked for; a null cursor gives null.
        Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // getColumnIndex gives -1 when the provider lacks the column; that, or an empty
            // cursor, gives null.
            if (cursor.moveToFirst() && columnIndex > -1) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * @return the file name of the path, or null for null
     */
    static String getFileName(String filePath) {
        // "/a/b/c.png" gives "c.png".
        return filePath == null ? null : new File(filePath).getName();
    }
}
