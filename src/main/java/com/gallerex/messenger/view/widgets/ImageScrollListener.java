/*
 * Pans the image on one-finger scrolls. Scroll distances are the previous position minus the
 * current one, so subtracting them moves the image along with the finger.
 */
package com.gallerex.messenger.view.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ImageScrollListener
        extends GestureDetector.SimpleOnGestureListener {
    final ImageExplorerView view;

    ImageScrollListener(ImageExplorerView view) {
        this.view = view;
    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        this.view.offsetX = this.view.offsetX - distanceX;
        this.view.offsetY = this.view.offsetY - distanceY;
        this.view.onTransformChanged();
        return true;
    }
}
