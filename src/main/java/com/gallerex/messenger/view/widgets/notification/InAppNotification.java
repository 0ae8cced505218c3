package com.gallerex.messenger.view.widgets.notification;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.messenger.R;

/**
 * A banner with an icon, a title and a text, laid over the top of an activity's content while it
 * shows.
 */
public class InAppNotification {

    private static final long FADE_IN_DURATION = 200L;

    protected final Context context;
    private final View view;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView textView;

    /**
     * The content view the banner was added to; null while it is not showing.
     */
    private ViewGroup container;
    private NotificationDismissListener dismissListener;

    public InAppNotification(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.in_app_notification, null, false);
        iconView = (ImageView) view.findViewById(R.id.in_app_notification_icon);
        titleView = (TextView) view.findViewById(R.id.in_app_notification_title);
        textView = (TextView) view.findViewById(R.id.in_app_notification_text);
    }

    public final View getView() {
        return view;
    }

    public final void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public final void setText(CharSequence text) {
        textView.setText(text);
    }

    public final void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public final void setOnDismissListener(NotificationDismissListener listener) {
        dismissListener = listener;
    }

    public final boolean isShowing() {
        return container != null;
    }

    /**
     * Lays the banner over the top of the activity's content. Does nothing while it already shows.
     */
    public void show(Activity activity) {
        if (isShowing()) {
            return;
        }
        container = (ViewGroup) activity.findViewById(android.R.id.content);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.setTranslationX(0f);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(FADE_IN_DURATION).start();
    }

    /**
     * Takes the banner off the screen and tells the dismiss listener. Does nothing while it is not
     * showing.
     */
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        view.animate().cancel();
        container.removeView(view);
        container = null;
        if (dismissListener != null) {
            dismissListener.onDismissed(this);
        }
    }
}
