package com.gallerex.messenger.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops a photo to a circle and, when a watermark is given, draws it over the bottom-right third
 * (the app's mark on app users' photos).
 */
public final class RoundedWatermarkTransform implements Transformation {
    private final Bitmap watermark;

    public RoundedWatermarkTransform(Bitmap watermark) {
        this.watermark = watermark;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, centeredSquare(source, size));
        if (watermark != null) {
            int markSize = size / 3;
            canvas.drawBitmap(watermark, null, new Rect(size - markSize, size - markSize, size, size),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        source.recycle();
        return result;
    }

    /** An anti-aliased paint that fills with the source's centered square of this side, drawn from (0, 0). */
    public static Paint centeredSquare(Bitmap source, int size) {
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        return paint;
    }

    @Override
    public String key() {
        return "roundedWatermark(" + (watermark != null) + ")";
    }
}
