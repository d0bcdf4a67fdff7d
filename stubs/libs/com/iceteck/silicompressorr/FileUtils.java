// Stand-in for SiliCompressor's FileUtils (com.iceteck:silicompressor, not served here): between files, paths and
// Uris. A content Uri is mapped to a file through the media store's DATA column, where it has one.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {
    public static Uri getUri(File file) {
        return file != null ? Uri.fromFile(file) : null;
    }

    /** The file behind uri, or null when it has none. */
    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /** The path of the file behind uri, or null when it has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (RuntimeException e) {
            // a provider without a DATA column
        }
        return null;
    }
}
