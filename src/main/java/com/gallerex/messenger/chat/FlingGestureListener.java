/*
 * Gesture callbacks behind the fling touch listener, moving the details view. onScroll slides it
 * by a negative top margin while below the media view height and grows its height above that,
 * while updating its opacity and reporting a height to the panel listener. onFling, at 1500 px/s
 * or more vertically, starts an expand or details animation chosen by direction. Positions are
 * shared through the parent's startBottom and downY.
 */
package com.gallerex.messenger.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

    final FlingTouchListener parent;

    FlingGestureListener(FlingTouchListener flingTouchListener) {
        super();
        this.parent = flingTouchListener;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
            distanceY) {
        parent.owner.panel.detailsView.setVisibility(View.VISIBLE);
        parent.owner.panel.detailsView.dragged = true;
        parent.owner.panel.detailsView.setScrolling(false);
        final FrameLayout.LayoutParams detailsLayoutParams = (FrameLayout.LayoutParams) parent
                .owner.panel.detailsView.getLayoutParams();

        final int eventRawY = e2 != null ? (int) e2.getRawY() : 0;
        // These overwrite what onDown stored with the gesture-start height and down position kept
        // by the details view, so those are the reference for dy.
        parent.startBottom = parent.owner.panel.detailsView.getHeightOnGestureStart();
        parent.downY = parent.owner.panel.detailsView.getOnDownPosition();
        final int dy = eventRawY - parent.downY;

        final int newBottom = parent.startBottom + dy;
        final int detailsMargin = detailsLayoutParams.topMargin;

        // past a 25px dead zone the offset is shifted by 25px
        final int effectiveDy = dy > 25 || dy < -25 ? dy - 25 : dy;

        // effectiveDy example: dy 40 gives 15, dy -40 gives -65, and dy 10 stays 10.
        if (detailsMargin < 0) {
            // Reported value is effectiveDy + detailsHeight - headerHeight / 2; with detailsHeight
            // 400, headerHeight 100 and dy 40 that is 15 + 400 - 50 = 365.
            parent.owner.panel.panelListener.onHeightChanged(effectiveDy +
                    parent.owner.panel.detailsHeight - parent.owner.panel.headerHeight / 2);
            // Opacity is (margin + detailsHeight) / detailsHeight × 2, floored at 0 but not
            // capped: with detailsHeight 400, margin -400 gives 0 and -300 gives 0.5.
            parent.owner.panel.detailsView.setAlpha(Math.max((float) (detailsMargin + parent
                            .owner.panel.detailsHeight) / parent.owner.panel.detailsHeight * 2.0F,
                    0.0f));

        } else {
            parent.owner.panel.panelListener.onHeightChanged(parent.owner.panel.detailsHeight -
                    parent.owner.panel.headerHeight / 2);
            detailsLayoutParams.topMargin = 0;
        }

        // Past the media view height the view grows by taking newBottom as its height with margin
        // 0; below it, it slides with the same clamp as the drag listener.
        if (newBottom > parent.owner.panel.mediaViewHeight) {
            detailsLayoutParams.height = newBottom;
            detailsLayoutParams.topMargin = 0;
        } else {
            detailsLayoutParams.topMargin = Math.max(newBottom - parent.owner.panel.mediaViewHeight, -parent
                    .owner.panel.mediaViewHeight);
        }

        parent.owner.panel.detailsView.setLayoutParams(detailsLayoutParams);
        parent.owner.panel.onDetailsLayoutChanged();
        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {

        final FrameLayout.LayoutParams detailsLayoutParams = (FrameLayout.LayoutParams) parent
                .owner.panel.detailsView.getLayoutParams();

        parent.startBottom = detailsLayoutParams.topMargin + parent.owner.panel.detailsView.getHeight();
        parent.downY = (int) e.getRawY();
        // Returns true, so the detector reports the down event as handled.
        return true;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final
    float velocityY) {

        // Velocities are in pixels per second; a slower fling returns false, which leaves
        // FlingTouchListener to settle the view on lift.
        if (Math.abs(velocityY) < 1500) return false;

        parent.owner.panel.detailsView.setVisibility(View.VISIBLE);

        final FrameLayout.LayoutParams detailsLayoutParams = (FrameLayout.LayoutParams) parent
                .owner.panel.detailsView.getLayoutParams();
        final int height = detailsLayoutParams.height;
        final int margin = detailsLayoutParams.topMargin;

        // Negative velocity is an upward fling: it collapses an expanded or over-tall view and,
        // while the margin is negative, starts the details animator with detailsExpanded ||
        // !mediaCenterOpen.
        if (velocityY < 0) {
            parent.owner.panel.detailsView.dragged = true;
            if (height > parent.owner.panel.mediaViewHeight || parent.owner.panel.detailsExpanded) {
                parent.owner.panel.createExpandAnimator(false).start();
            }
            if (margin < 0) {
                parent.owner.panel.createDetailsAnimator(parent.owner.panel.detailsExpanded || !parent.owner.panel
                        .mediaCenterOpen).start();
            }
        } else {
            if (margin < 0) {
                parent.owner.panel.createDetailsAnimator(parent.owner.panel.detailsExpanded || !parent.owner.panel
                        .mediaCenterOpen).start();
            } else {
                // A downward fling with the margin at 0 or more passes true to the expand animator
                // only when the view is taller than the media view height.
                parent.owner.panel.createExpandAnimator(height > parent.owner.panel.mediaViewHeight).start();
            }
        }
        return true;
    }
}
