package com.ipaulpro.afilechooser.utils;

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

/**
 * Stand-in for FileUtils of the aFileChooser library, which no registry serves. Turns a uri a
 * file picker returned into a path on the file system.
 */
public final class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * A file uri gives its own path. A content uri gives the file its provider names in the DATA
     * column; a provider without one has its stream copied into a new file in the cache dir,
     * whose path is returned. Other schemes give null.
     *
     * @throws IOException when the content cannot be read or copied
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String path = getDataColumn(context, uri);
            if (path != null) {
                return path;
            }
            // Copying the content into the cache is this stub's own. The library's getPath gives
            // null here and also resolves document-provider uris, which this stub does not.
            return copyToCache(context, uri);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (column >= 0 && cursor.moveToFirst()) {
                return cursor.getString(column);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static String copyToCache(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No content for " + uri);
        }
        File file = File.createTempFile("picked", null, context.getCacheDir());
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file.getAbsolutePath();
    }
}
