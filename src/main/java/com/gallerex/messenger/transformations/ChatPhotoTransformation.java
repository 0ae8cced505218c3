package com.gallerex.messenger.transformations;

import android.graphics.Bitmap;

import com.gallerex.messenger.imaging.RoundedWatermarkTransform;
import com.squareup.picasso.Transformation;

/**
 * Crops a chat photo to a circle filling the largest centered square.
 */
public final class ChatPhotoTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        return new RoundedWatermarkTransform(null).transform(source);
    }

    @Override
    public String key() {
        return "chatPhoto";
    }
}
