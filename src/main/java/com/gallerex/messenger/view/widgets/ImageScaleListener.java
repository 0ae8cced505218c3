/*
 * Turns pinch gestures into scale and pan changes on an ImageExplorerView. onScaleBegin stops any
 * animation and snapshots the span, scale, offsets and focus point. onScale then derives new
 * values from that snapshot rather than step by step. onScaleEnd clears the view's scaling flag
 * and calls onTransformChanged one last time.
 */
package com.gallerex.messenger.view.widgets;

import android.view.ScaleGestureDetector;

import com.gallerex.messenger.utils.DisplayUtils;

final class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final float density;
    private float initialSpan;
    private float initialScale;
    private float initialOffsetX;
    private float initialOffsetY;
    private float startFocusX;
    private float startFocusY;
    final ImageExplorerView view;

    ImageScaleListener(ImageExplorerView view) {
        this.view = view;
        this.density = DisplayUtils.getBasePixels();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float spanDelta = scaleGestureDetector.getCurrentSpan() - this.initialSpan;
        // Scale changes linearly with the change in span: a span growth equal to density adds 1.0
        // to the starting scale.
        this.view.scale = this.initialScale + spanDelta / this.density;
        // Scale is floored at 0.5, with no upper bound here.
        if (this.view.scale < 0.5f) {
            this.view.scale = 0.5f;
        }
        // Movement of the focus point since the gesture began pans the image, so a two-finger drag
        // also moves it.
        float deltaX = scaleGestureDetector.getFocusX() - this.startFocusX;
        float deltaY = scaleGestureDetector.getFocusY() - this.startFocusY;
        this.view.offsetX = this.initialOffsetX + deltaX;
        this.view.offsetY = this.initialOffsetY + deltaY;
        this.view.onTransformChanged();
        return super.onScale(scaleGestureDetector);
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        this.view.animator.reset();
        this.initialSpan = scaleGestureDetector.getCurrentSpan();
        this.initialScale = this.view.scale;
        this.initialOffsetX = this.view.offsetX;
        this.initialOffsetY = this.view.offsetY;
        this.startFocusX = scaleGestureDetector.getFocusX();
        this.startFocusY = scaleGestureDetector.getFocusY();
        this.view.scaling = true;
        return super.onScaleBegin(scaleGestureDetector);
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        this.view.scaling = false;
        this.view.onTransformChanged();
    }
}
