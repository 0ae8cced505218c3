/*
 * Persists and reloads bitmaps in the disk file that UriHelper.getCacheFile assigns to a URI, so
 * saving and loading the same URI touch the same file. All operations are static and throw for
 * URIs whose scheme getUriType rejects.
 */
package com.gallerex.messenger.utils.uri.cache;

import android.graphics.Bitmap;

import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.avatar.UriHelper;

import java.io.File;

/** Saves and restores images by URI. */
public final class UriImageStore {
    public final UriHelper uriHelper = UriHelper.getInstance();

    UriImageStore() {}

    public static void save(String uri, Bitmap bitmap) {
        File cacheFile = UriHelper.getCacheFile(uri);
        FileUtils.saveBitmap(cacheFile, bitmap, false);
    }

    public static Bitmap load(String uri) {
        int uriType = UriHelper.getUriType(uri);
        File cacheFile = UriHelper.getCacheFile(uri);
        // Only favicon URIs pass true to FileUtils.loadBitmap.
        return FileUtils.loadBitmap(cacheFile, uriType == UriHelper.FAVICON_TYPE);
    }

    public static FileImageHandle getHandle(String uri) {
        return new FileImageHandle(UriHelper.getCacheFile(uri));
    }
}
