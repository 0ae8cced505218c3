/*
 * Touch listener that feeds each event to a gesture detector run by DragGestureListener. When the
 * detector leaves a lift unhandled, it settles the details view by how far the finger moved. downY
 * and startBottom are written by that gesture listener's onDown.
 */
package com.gallerex.messenger.chat;

import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.gallerex.messenger.utils.Analytics;

final class DragTouchListener implements View.OnTouchListener {

    int downY;
    int startBottom;
    final MediaTouchHandler owner;
    private final GestureDetector detector;

    DragTouchListener(MediaTouchHandler mediaTouchHandler) {
        this.owner = mediaTouchHandler;
        detector = new GestureDetector(owner.panel.context, new DragGestureListener(this));
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_UP:
                // A single tap makes the detector return true, so the toggle in onSingleTapUp runs
                // instead of this settling.
                if (!detector.onTouchEvent(event)) {
                    final int dy = (int) event.getRawY() - downY;
                    // The threshold is the media center's resting top margin: with mediaCenterTop
                    // 300 and mediaCenterHeight 200, a drag of more than 200 px down starts
                    // createDetailsAnimator(true), anything less starts it with false.
                    if (dy > owner.panel.mediaCenterTop - owner.panel.mediaCenterHeight / 2) {
                        owner.panel.createDetailsAnimator(true).start();
                        Analytics.logEvent("MediaCenterDragged");
                    } else {
                        owner.panel.createDetailsAnimator(false).start();
                    }
                    owner.panel.mediaCenterView.setPressed(false);
                    return true;
                }
                // Consumed: the up event must not reach the detector a second time.
                return true;
            default:
                return detector.onTouchEvent(event);
        }
    }
}
