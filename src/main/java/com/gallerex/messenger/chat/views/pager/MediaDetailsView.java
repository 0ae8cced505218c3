package com.gallerex.messenger.chat.views.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.views.base.BaseMediaView;

/**
 * The media panel's page viewer, laid out in a FrameLayout and moved by its top margin and height.
 * It takes over vertical drags from its pages (unless the current page is locked) and hands them to
 * its touch listener, which resizes or slides it. The bottom edge and the finger position at touch
 * down are kept for that listener.
 */
public final class MediaDetailsView extends FrameLayout {

    /**
     * Set by the gestures once the view has been dragged; cleared on the next touch down.
     */
    public boolean dragged;

    private final int touchSlop;
    private int heightOnGestureStart;
    private int onDownPosition;
    private float downX;
    private MediaPager pager;

    public MediaDetailsView(Context context) {
        this(context, null);
    }

    public MediaDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = (MediaPager) findViewById(R.id.media_pager);
    }

    /**
     * While false, the pages cannot be swiped.
     */
    public void setScrolling(boolean scrolling) {
        if (pager != null) {
            pager.setPagingEnabled(scrolling);
        }
    }

    /**
     * The view's bottom edge (top margin plus height) when the gesture began.
     */
    public int getHeightOnGestureStart() {
        return heightOnGestureStart;
    }

    /**
     * The raw screen Y of the finger when the gesture began.
     */
    public int getOnDownPosition() {
        return onDownPosition;
    }

    private void recordGestureStart(MotionEvent ev) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        heightOnGestureStart = params.topMargin + getHeight();
        onDownPosition = (int) ev.getRawY();
        downX = ev.getRawX();
        dragged = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recordGestureStart(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                final ChatInputState input = ChatInputState.getInstance();
                final BaseMediaView page = input == null ? null : input.getCurrentPage();
                if (page != null && page.isLocked()) {
                    return false;
                }
                final float dy = Math.abs(ev.getRawY() - onDownPosition);
                final float dx = Math.abs(ev.getRawX() - downX);
                return dy > touchSlop && dy > dx;
            default:
                return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final boolean handled = super.dispatchTouchEvent(ev);
        // The drag listener turns paging off while it resizes the view; the gesture's end turns it
        // back on, whoever consumed the event.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setScrolling(true);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            recordGestureStart(event);
        }
        return true;
    }
}
