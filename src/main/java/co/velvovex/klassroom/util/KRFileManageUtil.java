/*
 * Places the app's files and maps Uris back to file paths. getFinalFileFromName picks an app
 * directory from the MIME type. createFileForSaving and keepCopy write to shared storage, through
 * MediaStore rows from Android 10 (Q) on and plain public directories before that. getRealPath
 * resolves file, document and content Uris, querying a provider's data column through
 * getDataColumn, while getDriveFilePath copies Drive content into the cache. The MIME helpers
 * chain: directoryFor names the directory, publicDirectoryFor turns documents into downloads, and
 * collectionFor maps the result to a MediaStore collection, so all three agree on where a type
 * goes.
 */
package co.velvovex.klassroom.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRAttachmentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app's files go, and how a content or document Uri is turned back into a file path.
 */
public class KRFileManageUtil {

    /**
     * A new file "name.extension": temporary files go to the cache directory, the others to the
     * app's own pictures, movies, music or documents directory, chosen by the MIME type.
     */
    public static File getFinalFileFromName(Context context, String name, String mimeType, String extension, boolean temporary) {
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used then.
        File dir = temporary ? new File(Constants.getCacheDir(context)) : context.getExternalFilesDir(directoryFor(mimeType));
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Only the directory is created, not the file. A null extension keeps the bare name, e.g.
        // "IMG_1" with "jpg" gives IMG_1.jpg, with null gives IMG_1.
        dir.mkdirs();
        return new File(dir, extension == null ? name : name + "." + extension);
    }

    /**
     * File Uri of getFinalFileFromName, e.g. for a camera app to write into.
     */
    public static Uri getFinalUriForName(Context context, String name, String mimeType, String extension, boolean temporary) {
        return Uri.fromFile(getFinalFileFromName(context, name, mimeType, extension, temporary));
    }

    /**
     * The file behind the Uri, or null when it has no file path.
     */
    public static File getFinalFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = getRealPath(context, uri);
        return path == null ? null : new File(path);
    }

    /**
     * The captured file (the given file, else the one behind the Uri); null when there is none.
     * With keepLocal, a copy is also kept in the device's shared storage, in a folder named
     * folderName. The file returned stays the captured one.
     */
    public static File getFinalFileFromUri(Context context, Uri uri, String folderName, File file, boolean keepLocal, KRAttachmentType type) {
        // The given file is used only when it exists on disk. Otherwise the Uri is resolved, and
        // that path may not exist, hence the second exists check.
        File source = file != null && file.exists() ? file : getFinalFileFromUri(context, uri);
        if (source == null || !source.exists()) {
            return null;
        }
        if (keepLocal) {
            try {
                // A failed copy is only logged; the captured file is still returned.
                keepCopy(context, source, folderName, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return source;
    }

    /**
     * A new entry in shared storage (pictures, movies, music or downloads, by the MIME type) to
     * write a downloaded file into. Returns null when it cannot be created.
     */
    public static Uri createFileForSaving(Context context, String displayName, String title, String mimeType) {
        // Below Android 10 no MediaStore row is made; the Uri points at displayName inside the
        // app's download directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = new File(Constants.getDownloadDir(context));
            dir.mkdirs();
            return Uri.fromFile(new File(dir, displayName));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (title != null) {
            values.put(MediaStore.MediaColumns.TITLE, title);
        }
        // insert returns null when the provider refuses the row. The collection follows
        // collectionFor, e.g. "audio/mpeg" goes to the audio collection and "application/pdf" to
        // Downloads.
        return context.getContentResolver().insert(collectionFor(mimeType), values);
    }

    /**
     * The file path behind a file, content or document Uri, or null when there is none.
     */
    public static String getRealPath(Context context, Uri uri) {
        // A file Uri already holds its path, so no provider is queried.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getRealPathFromURI_API19(context, uri);
    }

    /**
     * Resolves document Uris of the storage, downloads and media providers, and content Uris that
     * carry a data column. Null when no path can be found.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Ids here look like "primary:Download/a.pdf", which gives the external storage
                // directory plus "/Download/a.pdf". Any other volume name gives null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // A downloads id either carries a raw path after "raw:" or is a number looked up
                // in public_downloads. A non-numeric id such as "msf:12" makes parseLong throw and
                // gives null.
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // Media ids look like "image:42": the prefix picks the collection and the number
                // is matched against _id.
                String[] split = docId.split(":");
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return split.length > 1 ? getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}) : null;
            }
            return null;
        }
        // A content Uri that is not a document Uri is asked for its own data column.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Matches the two Drive authorities, so a caller can send such Uris to getDriveFilePath.
     */
    public static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority())
                || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    /**
     * Drive files have no path of their own: the content is copied into the cache under its
     * display name, and that copy's path is returned.
     */
    public static String getDriveFilePath(Uri uri, Context context) {
        ContentResolver resolver = context.getContentResolver();
        // The last path segment is the fallback name when the provider reports no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        }
        // new File(name).getName() keeps only the last path component, so "a/b.pdf" is written as
        // b.pdf in the cache. A cache file of that name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null when the provider has no content; the method then
            // gives null.
            if (in == null) {
                return null;
            }
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // Only the _data column is requested. Any exception, such as a provider refusing the
        // query, is logged and null is returned.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the provider lacks the column, which also ends in
                // null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void keepCopy(Context context, File source, String folderName, KRAttachmentType type) throws IOException {
        String mimeType = mimeTypeFor(type);
        // From Android 10 a MediaStore row is created and the bytes are streamed into it. Before
        // that the file is copied directly into the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // For example, a video maps to "video/mp4", then to Movies, so RELATIVE_PATH becomes
            // "Movies/" plus folderName.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicDirectoryFor(mimeType) + File.separator + folderName);
            Uri uri = context.getContentResolver().insert(collectionFor(mimeType), values);
            if (uri == null) {
                throw new IOException("No shared storage entry for " + source.getName());
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("Shared storage entry not writable");
                }
                copy(in, out);
            }
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(publicDirectoryFor(mimeType)), folderName);
            dir.mkdirs();
            File copy = new File(dir, source.getName());
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
                copy(in, out);
            }
            // The media scanner is told about the new file so other apps can list it. With a null
            // callback, completion is not reported.
            MediaScannerConnection.scanFile(context, new String[]{copy.getPath()}, new String[]{mimeType}, null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. The streams stay open; callers close them
        // with try-with-resources.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static String mimeTypeFor(KRAttachmentType type) {
        switch (type) {
            case image:
                return "image/jpeg";
            case video:
                return "video/mp4";
            case audio:
                return "audio/wav";
            default:
                // Any other attachment type gets a generic binary type, which resolves to
                // Documents and then to Downloads.
                return "application/octet-stream";
        }
    }

    private static String directoryFor(String mimeType) {
        // A null MIME type is treated as a document.
        if (mimeType == null) return Environment.DIRECTORY_DOCUMENTS;
        // Matched by prefix, e.g. "image/png" and "image/jpeg" both give Pictures.
        if (mimeType.startsWith("image")) return Environment.DIRECTORY_PICTURES;
        if (mimeType.startsWith("video")) return Environment.DIRECTORY_MOVIES;
        if (mimeType.toLowerCase().startsWith("audio")) return Environment.DIRECTORY_MUSIC;
        return Environment.DIRECTORY_DOCUMENTS;
    }

    private static String publicDirectoryFor(String mimeType) {
        String dir = directoryFor(mimeType);
        // Only the documents case changes, e.g. "application/pdf" goes Documents to Downloads;
        // pictures, movies and music pass through.
        return Environment.DIRECTORY_DOCUMENTS.equals(dir) ? Environment.DIRECTORY_DOWNLOADS : dir;
    }

    private static Uri collectionFor(String mimeType) {
        // Derived from publicDirectoryFor, so the RELATIVE_PATH top folder set in keepCopy matches
        // the collection the row is inserted into.
        String dir = publicDirectoryFor(mimeType);
        if (Environment.DIRECTORY_PICTURES.equals(dir)) return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (Environment.DIRECTORY_MOVIES.equals(dir)) return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (Environment.DIRECTORY_MUSIC.equals(dir)) return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // MediaStore.Downloads exists only from Android 10. Both callers reach this method only on
        // that branch.
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }
}
