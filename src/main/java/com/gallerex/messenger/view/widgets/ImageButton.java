package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image button whose pressed state darkens the image, so buttons without a background still show
 * the touch.
 */
public class ImageButton extends android.widget.ImageButton {

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(0x55000000);
        } else {
            clearColorFilter();
        }
    }
}
