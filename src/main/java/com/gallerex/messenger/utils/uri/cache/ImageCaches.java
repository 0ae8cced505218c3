/*
 * Process-wide holders of the in-memory bitmap cache and the URI-keyed disk image store.
 */
package com.gallerex.messenger.utils.uri.cache;

/** Bitmap cache. */
public final class ImageCaches {
    public static final BitmapMemoryCache bitmapCache = new BitmapMemoryCache();
    public static final UriImageStore fileCache = new UriImageStore();
}
