/*
 * Gesture callbacks behind the drag touch listener. onDown stores the media center view's bottom
 * edge and the raw touch Y on the parent listener. onScroll measures the total travel from those
 * values to slide the details view by its top margin, move the media center view, fade the details
 * in and report the travel to the panel listener. A single tap toggles the media center instead.
 * onDown must run first in each gesture, since onScroll reads what it stores.
 */
package com.gallerex.messenger.chat;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gallerex.messenger.utils.Analytics;

final class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

    final DragTouchListener parent;

    DragGestureListener(DragTouchListener dragTouchListener) {
        super();
        this.parent = dragTouchListener;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float
            distanceY) {

        parent.owner.panel.detailsView.setVisibility(View.VISIBLE);

        // dy is the total travel since touch down, not the per-event distance this callback
        // receives.
        final int dy = (int) e2.getRawY() - parent.downY;
        final int newBottom = parent.startBottom + dy;

        final FrameLayout.LayoutParams detailsLayoutParams = (FrameLayout.LayoutParams) parent
                .owner.panel.detailsView.getLayoutParams();

        final int detailsMargin = detailsLayoutParams.topMargin;
        if (detailsMargin < 0) {
            // Opacity is (margin + detailsHeight) × 2 / detailsHeight, capped at 1: with
            // detailsHeight 400 and margin -300 it is 0.5, and from margin -200 upward the view is
            // fully opaque.
            parent.owner.panel.detailsView.setAlpha(Math.min((float) (detailsMargin + parent
                            .owner.panel.detailsHeight) * 2.0F /
                    parent.owner.panel.detailsHeight, 1.0F));
        }

        if (newBottom > parent.owner.panel.mediaViewHeight) {
            // do nothing
        } else {

            final FrameLayout.LayoutParams mediaLayoutParams = (FrameLayout.LayoutParams) parent
                    .owner.panel.mediaCenterView.getLayoutParams();
            // Clamped at -mediaViewHeight: with mediaViewHeight 600, newBottom 200 gives -400 and
            // newBottom -100 gives -600.
            detailsLayoutParams.topMargin = Math.max(newBottom - parent.owner.panel.mediaViewHeight, -parent
                    .owner.panel.mediaViewHeight);
            // The media center view rests centered on mediaCenterTop and only moves down: an
            // upward dy keeps the resting margin, a downward dy adds dy to it.
            mediaLayoutParams.topMargin = Math.max(
                    parent.owner.panel.mediaCenterTop - parent.owner.panel.mediaCenterHeight / 2,
                    parent.owner.panel.mediaCenterTop + dy - parent.owner.panel.mediaCenterHeight / 2);
            parent.owner.panel.panelListener.onHeightChanged(dy);
            parent.owner.panel.mediaCenterView.requestLayout();
        }

        parent.owner.panel.detailsView.setLayoutParams(detailsLayoutParams);

        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {

        final FrameLayout.LayoutParams mediaLayoutParams = (FrameLayout.LayoutParams) parent
                .owner.panel.mediaCenterView.getLayoutParams();

        parent.startBottom = mediaLayoutParams.topMargin + parent.owner.panel.mediaCenterView
                .getMeasuredHeight();
        parent.downY = (int) e.getRawY();

        // SimpleOnGestureListener.onDown returns false, so the detector reports this down event as
        // unhandled, unlike the fling listener's onDown.
        return super.onDown(e);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        // Analytics are logged only when the tap opens the media center.
        if (parent.owner.panel.mediaCenterOpen) {
            parent.owner.panel.closeMediaCenter();
        } else {
            Analytics.logEvent("MediaCenterTapped");
            parent.owner.panel.openMediaCenter();
        }
        parent.owner.panel.mediaCenterView.setPressed(false);
        return true;
    }
}
