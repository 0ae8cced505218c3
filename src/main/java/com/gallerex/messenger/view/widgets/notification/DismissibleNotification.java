package com.gallerex.messenger.view.widgets.notification;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * An in-app notification the user can pinch away by dragging it sideways off the screen. A tap
 * picks ACTION_OPEN. Left alone, it goes away by itself after DISPLAY_TIME.
 */
public abstract class DismissibleNotification extends InAppNotification implements View.OnTouchListener {

    /**
     * The action a tap on the banner picks.
     */
    public static final int ACTION_OPEN = 1;

    static final long DISPLAY_TIME = 5000L;

    private NotificationActionListener actionListener;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(false);
        }
    };

    protected DismissibleNotification(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        getView().setOnTouchListener(this);
    }

    public final void setActionListener(NotificationActionListener listener) {
        actionListener = listener;
    }

    /**
     * Called once as the notification goes away: byPinch is true when the user dragged it off,
     * false when it timed out, an action was picked or the code dismissed it.
     */
    protected abstract void onDismiss(boolean byPinch);

    @Override
    public void show(Activity activity) {
        super.show(activity);
        getView().removeCallbacks(timeout);
        getView().postDelayed(timeout, DISPLAY_TIME);
    }

    @Override
    public final void dismiss() {
        dismiss(false);
    }

    public final void dismiss(boolean byPinch) {
        if (!isShowing()) {
            return;
        }
        getView().removeCallbacks(timeout);
        onDismiss(byPinch);
        super.dismiss();
    }

    /**
     * Dismisses the notification, then tells the action listener which action was picked.
     */
    protected final void selectAction(int id) {
        dismiss(false);
        if (actionListener != null) {
            actionListener.onActionSelected(id);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                dragging = false;
                // Held still while the finger is on it.
                v.removeCallbacks(timeout);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                if (dragging || Math.abs(dx) > touchSlop) {
                    dragging = true;
                    v.setTranslationX(dx);
                    v.setAlpha(Math.max(0f, 1f - Math.abs(dx) / v.getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    selectAction(ACTION_OPEN);
                } else if (Math.abs(event.getRawX() - downX) > v.getWidth() / 3f) {
                    dismiss(true);
                } else {
                    v.animate().translationX(0f).alpha(1f).start();
                    v.postDelayed(timeout, DISPLAY_TIME);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.animate().translationX(0f).alpha(1f).start();
                v.postDelayed(timeout, DISPLAY_TIME);
                return true;
        }
        return false;
    }
}
