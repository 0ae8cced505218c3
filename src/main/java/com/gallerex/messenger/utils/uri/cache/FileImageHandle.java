/*
 * Pairs a cache file with lazy decoding: the bitmap is read from disk on each getBitmap call, not
 * held in memory.
 */
package com.gallerex.messenger.utils.uri.cache;

import android.graphics.Bitmap;

import com.gallerex.messenger.utils.FileUtils;

import java.io.File;

public final class FileImageHandle {
    public final File file;

    FileImageHandle(File file) {
        this.file = file;
    }

    public final Bitmap getBitmap() {
        return FileUtils.loadBitmap(file, false);
    }
}
