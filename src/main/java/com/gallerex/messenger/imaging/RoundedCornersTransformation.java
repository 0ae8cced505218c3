package com.gallerex.messenger.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds an image's corners by a radius in pixels, optionally with a thin outline along the edge
 * so light images stand out from the chat bubble.
 */
public final class RoundedCornersTransformation implements Transformation {
    private static final int BORDER_COLOR = 0x33000000;

    private final int radius;
    private final boolean border;

    public RoundedCornersTransformation(int radius) {
        this(radius, false);
    }

    public RoundedCornersTransformation(int radius, boolean border) {
        this.radius = radius;
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (border) {
            Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(1f);
            outline.setColor(BORDER_COLOR);
            rect.inset(0.5f, 0.5f);
            canvas.drawRoundRect(rect, radius, radius, outline);
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "roundedCorners(" + radius + "," + border + ")";
    }
}
