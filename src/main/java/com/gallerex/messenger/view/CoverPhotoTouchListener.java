package com.gallerex.messenger.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gallerex.messenger.model.Const;

/**
 * Shades an image while it is pressed. The touch is not consumed, so clicks still reach the view.
 */
public final class CoverPhotoTouchListener implements View.OnTouchListener {
    private final ImageView image;

    public CoverPhotoTouchListener(final ImageView image) {
        this.image = image;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                image.setColorFilter(Const.UI.pressedFilter);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                image.clearColorFilter();
                break;
        }
        return false;
    }
}
