/*
 * Animates an ImageExplorerView's offsetX, offsetY and scale from start values to target values on
 * the view's message queue. Each animate call arms one property, and only when its start and
 * target differ. While running is set, run interpolates the armed properties by elapsed time and
 * reposts itself; once endTime is reached it snaps them to their targets and clears every flag.
 * run reads startTime, endTime, duration and running, which no method here assigns except reset
 * clearing running. Every run ends by rebuilding the view's matrix and invalidating it.
 */
package com.gallerex.messenger.view.widgets;

import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

final class ImageAnimator implements Runnable {
    private final Interpolator interpolator = new DecelerateInterpolator();
    private float startX;
    private float startY;
    private float startScale;
    private float targetX;
    private float targetY;
    private float targetScale;
    long startTime;
    long endTime;
    int duration;
    boolean running;
    boolean animatingX;
    boolean animatingY;
    boolean animatingScale;
    final ImageExplorerView view;

    ImageAnimator(ImageExplorerView view) {
        this.view = view;
        this.running = false;
        this.animatingX = false;
        this.animatingY = false;
        this.animatingScale = false;
    }

    public final void reset() {
        this.animatingX = false;
        this.animatingY = false;
        this.animatingScale = false;
        this.running = false;
    }

    public final void animateScale(float from, float to) {

        // Equal values leave this property's earlier flag, start and target untouched, so a no-op
        // call does not disarm a property that is already animating.
        if (from != to) {
            this.startScale = from;
            this.targetScale = to;
            this.animatingScale = true;
        }
    }

    public final void animateX(float from, float to) {
        if (from != to) {
            this.startX = from;
            this.targetX = to;
            this.animatingX = true;
        }
    }

    public final void animateY(float from, float to) {
        if (from != to) {
            this.startY = from;
            this.targetY = to;
            this.animatingY = true;
        }
    }

    @Override
    public final void run() {
        if (!this.running) {
            ImageExplorerView.updateMatrix(this.view);
            this.view.invalidate();
        } else {
            float fraction;
            long now = AnimationUtils.currentAnimationTimeMillis();
            // At or after endTime the armed properties jump to their exact targets and reset stops
            // the loop, because this branch does not repost.
            if (now >= this.endTime) {
                if (this.animatingX) {
                    this.view.offsetX = this.targetX;
                }
                if (this.animatingY) {
                    this.view.offsetY = this.targetY;
                }
                if (this.animatingScale) {
                    this.view.scale = this.targetScale;
                }
                this.reset();
            } else {
                // Example: startTime 1000, duration 300 and now 1150 give 0.5, which the
                // decelerating curve maps to 0.75, so an offset going from 0 to 100 sits at 75.
                fraction = (float)(now - this.startTime) / (float)this.duration;
                fraction = this.interpolator.getInterpolation(fraction);
                if (this.animatingX) {
                    this.view.offsetX = this.startX + fraction * (this.targetX - this.startX);
                }
                if (this.animatingY) {
                    this.view.offsetY = this.startY + fraction * (this.targetY - this.startY);
                }
                if (this.animatingScale) {
                    this.view.scale = this.startScale + fraction * (this.targetScale - this.startScale);
                }
                this.view.post(this);
            }
            ImageExplorerView.updateMatrix(this.view);
            this.view.invalidate();
        }
    }
}
