/*
 * Resolves a content URI to a local file path for ReceivedModule's file-provider branch. It
 * queries the resolver for the DATA column of the first row. When the provider has no such column,
 * it copies the stream into the app's external cache directory under the row's display name and
 * returns that copy's path. A later copy with the same name replaces the earlier one, so two
 * shares with equal names end up at one path. Null is returned for a null URI, a null or empty
 * cursor, or a URI without an authority.
 */
package com.ralsario.received;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 获取某些文件管理器content uri path 下 <br>
     * 只能是文件形式的uri,有些型号手机uri content://com.huawei.hidisk等,只能弹系统发起分享保存才能获取
     * @param context Context
     * @param uri Uri
     * @return String
     */
    static String getFilePathFromContentUri(Context context, Uri uri) {
        // Returns before the content resolver is touched.
        if (null == uri) {
            return null;
        }
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        ContentResolver contentResolver = context.getContentResolver();
        // The query may return null, in which case filePath stays null.
        Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
        if (null != cursor) {
            // Only the first row is read; an empty cursor yields null.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // 有的手机uri是以文本文件样式,譬如/storage/emulate... 兼容这类型
                if (columnIndex > -1) {
                    filePath = cursor.getString(columnIndex);
                } else {
                    // DISPLAY_NAME is read from the same row and becomes the name of the cached
                    // copy.
                    int displayNameIndex = cursor.getColumnIndex(filePathColumn[1]);
                    String displayName = cursor.getString(displayNameIndex);
                    filePath = getPathFromInputStreamUri(context, uri, displayName);
                }
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * 用流拷贝文件一份到自己APP目录下
     * @param context Context
     * @param uri Uri
     * @param fileName 文件名
     * @return String
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String fileName) {
        String filePath = null;
        // URIs without an authority return null; an error during the copy is thrown on to the
        // caller.
        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // When openInputStream returns null, createTemporalFileFrom returns null and
                // getPath() throws a NullPointerException, which the catch wraps.
                filePath = createTemporalFileFrom(context, inputStream, fileName).getPath();
            } catch (Exception e) {
                // Checked and unchecked exceptions alike reach the caller wrapped in
                // IllegalStateException.
                throw new IllegalStateException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return filePath;
    }

    /**
     * 拷贝文件
     * @param context Context
     * @param inputStream InputStream
     * @param fileName 文件名
     * @return File
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;
        if (inputStream != null) {
            int read;
            // Copies up to 8 * 1024 = 8192 bytes per read.
            byte[] buffer = new byte[8 * 1024];
            // 自己定义拷贝文件路径，只取文件名，防止跳出缓存目录
            targetFile = new File(context.getExternalCacheDir(), new File(fileName).getName());
            // An earlier copy with the same name is removed so the new content replaces it.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            // A failed copy is closed and deleted, not left half written.
            OutputStream outputStream = new FileOutputStream(targetFile);
            try {
                // read returns -1 at end of stream, and only the count actually read is written.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } catch (IOException e) {
                // The partial file is removed and the IOException is rethrown, which
                // getPathFromInputStreamUri wraps.
                targetFile.delete();
                throw e;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null only when the input stream was null.
        return targetFile;
    }

}
