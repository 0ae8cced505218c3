package com.gallerex.messenger.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Text helpers.
 */
public final class InviStringUtils {

    private InviStringUtils() {
    }

    /**
     * A link span drawn without an underline.
     */
    public static final class NoUnderlineUrlSpan extends URLSpan {

        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
