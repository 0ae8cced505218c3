/*
 * Lazily created singleton that maps code points to emoji bitmaps. Construction queues an
 * EmojiLoaderTask on the EventBus, which fills the map in the background, so spans appear only for
 * bitmaps loaded so far.
 */
package com.gallerex.messenger.utils;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.Spanned;
import android.util.SparseArray;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.emoji.EmojiSpan;
import com.gallerex.messenger.utils.EventBus;

public final class EmojiCache {
    private static EmojiCache instance = null;
    public final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

    private EmojiCache() {
        EmojiLoaderTask task = new EmojiLoaderTask(this);
        EventBus.getInstance().execute(task);
    }

    public static EmojiCache getInstance() {
        if (instance == null) {
            InviApplication.getContext();
            instance = new EmojiCache();
        }
        return instance;
    }

    /**
     * Walks the text by code point so a surrogate pair is looked up as one key. Each hit gets an
     * EmojiSpan over its one or two chars, and the same spannable is returned, changed in place.
     * The method locks this cache, which is the lock the loader takes while writing.
     */
    public synchronized Spannable applyEmojis(final Spannable spannable) {
        String text = spannable.toString();
        for (int i = 0, length = text.length(), count; i < length; i += count) {
            int codePoint = text.codePointAt(i);
            count = Character.charCount(codePoint);
            Bitmap bitmap = bitmaps.get(codePoint);
            if (bitmap != null) {
                EmojiSpan span = new EmojiSpan(bitmap);
                spannable.setSpan(span, i, i + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return spannable;
    }
}
