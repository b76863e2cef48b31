/*
 * Converts a Uri to a filesystem path string for code that needs a real path.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

    /**
     * File path behind a file or content uri. A content uri is looked up in its provider's _data
     * column; null when the provider has no such row.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // The literal goes first, so a Uri with no scheme gives false here instead of throwing.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // Only the DATA column is requested, because that is the one holding the path.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // finally closes the cursor even when the return inside the try fires.
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider does
                    // not expose that column.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } finally {
                cursor.close();
            }
            return null;
        }
        // Any other scheme, or none, falls back to the Uri's path part.
        return uri.getPath();
    }
}
