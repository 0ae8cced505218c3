/*
 * Fills EmojiCache's map from the emoji asset folder, keyed by the hex code in each file name,
 * then adds a second key for each carrier code whose paired unicode point has a bitmap. Bitmaps
 * are scaled from xhigh density to the screen's, so DisplayUtils.initialize must have run first.
 */
package com.gallerex.messenger.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.views.emoji.EmojiCodes;
import com.gallerex.messenger.utils.AsyncTaskBase;

final class EmojiLoaderTask extends AsyncTaskBase {
    final EmojiCache emojiCache;

    EmojiLoaderTask(final EmojiCache emojiCache) {
        super();
        this.emojiCache = emojiCache;
    }

    @Override
    protected final Object doInBackground() {
        return loadEmojis();
    }

    private Void loadEmojis() {
        // The two code arrays are read as parallel by index, so their lengths must match; a
        // mismatch throws out of the task before anything loads.
        if (EmojiCodes.carrierCodes.length != EmojiCodes.unicodePoints.length) {
            throw new IllegalStateException("Unicode banks do not match");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = DisplayMetrics.DENSITY_XHIGH;
        options.inTargetDensity = DisplayUtils.getDisplayMetrics().densityDpi;
        try {
            AssetManager assetManager = InviApplication.getContext().getResources().getAssets();
            String[] files = assetManager.list("emoji");
            for (String filename : files) {
                try {
                    Bitmap bitmap = BitmapUtils.loadAssetBitmap("emoji/" + filename, options);
                    // The whole file name is parsed as hex, so a name with any other character
                    // throws here, and the catch below logs it and skips that file.
                    int code = Integer.valueOf(filename, 16);
                    // applyEmojis reads the map on another thread, holding the cache's lock.
                    synchronized (emojiCache) {
                        emojiCache.bitmaps.put(code, bitmap);
                    }
                } catch (Throwable e) {
                    Logger.error("EmojiLoaderTask",e.toString());
                }
            }
            for (int i = 0; i < EmojiCodes.unicodePoints.length; i++) {
                int unicode = EmojiCodes.unicodePoints[i];
                int carrier = EmojiCodes.carrierCodes[i];
                // A zero in either array means there is no pair. An existing carrier entry is
                // never replaced, so a file named for the carrier code takes precedence over the
                // copied bitmap.
                if (carrier != 0 && unicode != 0) {
                    Bitmap bitmap = emojiCache.bitmaps.get(unicode);
                    if (bitmap != null && emojiCache.bitmaps.get(carrier) == null) {
                        synchronized (emojiCache) {
                            emojiCache.bitmaps.put(carrier, bitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("EmojiLoaderTask", e);
        }
        return null;
    }
}
