package com.gallerex.messenger.utils.avatar;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.utils.Logger;

/**
 * Finds the file behind a content:// URI of the media store.
 */
public final class ContentPathResolver {

    private ContentPathResolver() {
    }

    /**
     * The file path the provider gives in its "_data" column, or null when it gives none.
     */
    public static String resolvePath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = InviApplication.getAppContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.error("ContentPathResolver", "Unable to resolve " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
