package com.gallerex.messenger.emoji;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;

import com.gallerex.messenger.utils.EmojiCache;

/**
 * Shows typed emoticons such as ":)" as the emoji they stand for. The text is left as typed; an
 * EmojiSpan with the emoji's bitmap from EmojiCache covers each emoticon that stands alone (between
 * whitespace or the text's ends). EmojiCache handles the emoji characters themselves.
 */
public final class EmojiHelper {

    private static EmojiHelper instance;

    private static final String[] EMOTICONS = {
            ":-)", ":)", ":-D", ":D", ";-)", ";)", ":-(", ":(", ":-P", ":P", ":-O", ":O", ":'(", "<3", ":-*", ":*", "B-)"
    };
    private static final int[] CODE_POINTS = {
            0x1f60a, 0x1f60a, 0x1f603, 0x1f603, 0x1f609, 0x1f609, 0x1f61e, 0x1f61e, 0x1f61c, 0x1f61c, 0x1f632, 0x1f632,
            0x1f622, 0x2764, 0x1f618, 0x1f618, 0x1f60e
    };

    private EmojiHelper() {
    }

    public static synchronized EmojiHelper getInstance() {
        if (instance == null) {
            instance = new EmojiHelper();
        }
        return instance;
    }

    public Spannable applyEmojis(Spannable spannable) {
        final String text = spannable.toString();
        final EmojiCache cache = EmojiCache.getInstance();
        int i = 0;
        while (i < text.length()) {
            int matched = 0;
            if (i == 0 || Character.isWhitespace(text.charAt(i - 1))) {
                for (int index = 0; index < EMOTICONS.length; index++) {
                    final String emoticon = EMOTICONS[index];
                    final int end = i + emoticon.length();
                    if (text.startsWith(emoticon, i) && (end == text.length() || Character.isWhitespace(text.charAt(end)))) {
                        final Bitmap bitmap = cache.bitmaps.get(CODE_POINTS[index]);
                        if (bitmap != null) {
                            spannable.setSpan(new EmojiSpan(bitmap), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        matched = emoticon.length();
                        break;
                    }
                }
            }
            i += matched > 0 ? matched : 1;
        }
        return spannable;
    }

    public void addSpans(Editable editable) {
        applyEmojis(editable);
    }
}
