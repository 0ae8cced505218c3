package com.gallerex.messenger.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.gallerex.messenger.imaging.RoundedWatermarkTransform;
import com.squareup.picasso.Transformation;

/**
 * Crops a cover photo to its largest centered square with rounded corners (a sixth of the side),
 * as shown in the inbox rows.
 */
public final class CoverPhotoTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        float radius = size / 6f;
        new Canvas(result).drawRoundRect(new RectF(0, 0, size, size), radius, radius, RoundedWatermarkTransform.centeredSquare(source, size));
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "coverPhoto";
    }
}
