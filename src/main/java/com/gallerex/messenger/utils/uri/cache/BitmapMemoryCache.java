/*
 * Two-tier in-memory bitmap cache in which a size-bounded LRU holds strong references and the
 * bitmaps it evicts move to a map of soft references that the garbage collector may clear. get
 * checks the LRU first and then the soft map, while clear empties both tiers.
 */
package com.gallerex.messenger.utils.uri.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.gallerex.messenger.utils.DeviceUtils;
import com.gallerex.messenger.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public final class BitmapMemoryCache {
    volatile boolean clearing = false;
    
    final ConcurrentHashMap<String, SoftReference<Bitmap>> softRefs
            = new ConcurrentHashMap<String, SoftReference<Bitmap>>(30);
    
    /**
     * The budget is a quarter of the app memory class in bytes, measured by sizeOf; a 64 MB class
     * gives 16777216 bytes.
     */
    private final LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>((DeviceUtils.getMemoryClassMb() * 1048576) * 1 / 4) {
        @Override protected final void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Only true evictions are demoted to the soft map; replacements, removals and
            // evictions during clear are not.
            if (evicted && !clearing) {
            	softRefs.put(key, new SoftReference<Bitmap>(oldValue));
            }
        }

        @Override protected final int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    BitmapMemoryCache() {}

    public final void put(String key, Bitmap bitmap) {
        // Bitmaps over 1572864 bytes (1.5 MB) are not cached at all. An 800x480 ARGB_8888 bitmap
        // is 3200 row bytes times 480 = 1536000 bytes, so it fits.
        if (bitmap != null && bitmap.getRowBytes() * bitmap.getHeight() <= 1572864L) {
            lruCache.put(key, bitmap);
        }
    }

    public final Bitmap get(String key) {
        Bitmap bitmap = lruCache.get(key);
        
        if(bitmap == null) {
        	SoftReference<Bitmap> ref = softRefs.get(key);
        	
        	if(ref != null) {
        		// A soft hit is returned without being moved back into the LRU; a cleared
        		// reference is dropped from the map.
        		bitmap = ref.get();
        		
        		if(bitmap != null) {
        			return bitmap;
        		} else {
        			softRefs.remove(key);
        		}
        	}
        }
        return bitmap;
    }

    public final void clear() {
    	Logger.warn("BitmapMemoryCache", "clearCache!");
        // The flag is set before evictAll so the evicted bitmaps are not copied into softRefs.
        clearing = true;
        lruCache.evictAll();
        softRefs.clear();
        clearing = false;
        System.gc();
    }
}
