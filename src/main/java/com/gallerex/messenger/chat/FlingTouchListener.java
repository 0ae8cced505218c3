/*
 * Touch listener for the details view that feeds events to a gesture detector run by
 * FlingGestureListener. When a lift is left unhandled, it picks createDetailsAnimator or
 * createExpandAnimator from the travel direction, the top margin and the view's height.
 * startBottom and downY are written by the gesture listener.
 */
package com.gallerex.messenger.chat;

import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class FlingTouchListener implements View.OnTouchListener {

    int startBottom;
    int downY;
    final MediaTouchHandler owner;
    private final GestureDetector detector;

    FlingTouchListener(MediaTouchHandler mediaTouchHandler) {
        this.owner = mediaTouchHandler;
        detector = new GestureDetector(owner.panel.context, new FlingGestureListener(this));
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_UP:
                // The detector returns false on a lift after a fling under 1500 px/s and after a
                // tap, since onSingleTapUp is not overridden; those lifts are settled here.
                if (!detector.onTouchEvent(event)) {

                    final FrameLayout.LayoutParams detailsLayoutParams = (FrameLayout.LayoutParams)
                            owner.panel.detailsView.getLayoutParams();
                    final int marginTop = detailsLayoutParams.topMargin;

                    // When a scroll took place, downY is the details view's own down position that
                    // onScroll stored.
                    final int dy = (int)event.getRawY() - downY;
                    if (dy > 0) {
                        if (marginTop < 0) {
                            owner.panel.createDetailsAnimator(true).start();
                        } else if (owner.panel.detailsView.getMeasuredHeight() >= owner
                                .panel.mediaViewHeight * 1.5) {
                            owner.panel.createExpandAnimator(true).start();

                        } else {
                            owner.panel.createExpandAnimator(false).start();
                        }
                    } else {
                        if (marginTop < 0 && !owner.panel.detailsExpanded) {
                            // Passes true while no more than half the details is hidden: with
                            // detailsHeight 400, margin -150 passes and -250 does not.
                            owner.panel.createDetailsAnimator(Math.abs(marginTop) <= owner
                                    .panel.detailsHeight / 2).start();
                        }
                        else {
                            owner.panel.createExpandAnimator(false).start();
                        }
                    }
                }
                // The up event has reached the detector above and must not reach it a second time.
                return true;
            default:
                // do nothing
        }
        // Every other event is passed to the detector here.
        return detector.onTouchEvent(event);
    }
}
