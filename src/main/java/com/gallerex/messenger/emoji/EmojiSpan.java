package com.gallerex.messenger.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

/**
 * Draws an emoji bitmap in place of the characters it covers, as a square as tall as the text's
 * line (ascent to descent of the paint it is drawn with).
 */
public final class EmojiSpan extends ReplacementSpan {

    private final Bitmap bitmap;
    private final Rect destination = new Rect();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EmojiSpan(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        if (fm != null) {
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        return metrics.descent - metrics.ascent;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        final int size = metrics.descent - metrics.ascent;
        final int left = (int) x;
        final int imageTop = y + metrics.ascent;
        destination.set(left, imageTop, left + size, imageTop + size);
        canvas.drawBitmap(bitmap, null, destination, bitmapPaint);
    }
}
