package com.gallerex.messenger.control.notifications;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.view.widgets.notification.InAppNotification;
import com.gallerex.messenger.view.widgets.notification.NotificationDismissListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Process-wide tracker of in-app message notifications, keyed by thread in insertion order.
 */
public final class PopupNotifier
    implements NotificationDismissListener {
    private static PopupNotifier                        instance      = null;
    public final   SharedPreferences                   preferences;

    private final Context                              context;
    private final LinkedHashMap<ThreadDescriptor, MessageNotification> notifications =  new LinkedHashMap<>();

    private final Handler handler;

    private final PowerManager powerManager;

    private final ResumedActivityTracker activityTracker = new ResumedActivityTracker();

    private PopupNotifier(Context appContext) {
        this.context = appContext;
        // Binds to the looper of the thread calling init, so that thread must have one.
        this.handler = new Handler();
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance());
        if (appContext.getApplicationContext() instanceof Application) {
            ((Application) appContext.getApplicationContext()).registerActivityLifecycleCallbacks(this.activityTracker);
        }
    }

    public static void init(Context appContext) {
        instance = new PopupNotifier(appContext);
    }

    /**
     * Returns null until init has run; there is no lazy creation here.
     */
    public static PopupNotifier getInstance()
    {
        return instance;
    }

    /**
     * Shows the message as an in-app notification on the app's activity in front, in place of any
     * notification shown before. Returns false, showing nothing, while the screen is off or none of
     * the app's activities is in front (one that is finishing counts as none); returns true, showing nothing, while the message's chat is
     * on screen, which shows it itself. May be called from any thread.
     */
    @SuppressWarnings("deprecation")
    public final boolean showMessageNotification(final MessageDescriptor message, final ThreadDescriptor thread) {
        final Activity activity = this.activityTracker.getResumedActivity();
        if (activity == null || activity.isFinishing() || !this.powerManager.isScreenOn()) {
            return false;
        }
        if (isChatOnScreen(activity, thread)) {
            return true;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismissing removes each entry through onDismissed, so the values are copied first.
                for (MessageNotification shown : new ArrayList<>(notifications.values())) {
                    shown.dismiss();
                }
                MessageNotification notification = new MessageNotification(activity, thread, message);
                notification.setOnDismissListener(PopupNotifier.this);
                notifications.put(thread, notification);
                notification.show(activity);
            }
        });
        return true;
    }

    /**
     * True when the activity is the main screen showing this thread's chat, with the inbox panel
     * away.
     */
    private static boolean isChatOnScreen(final Activity activity, final ThreadDescriptor thread) {
        if (!(activity instanceof MainNavigationActivity)) {
            return false;
        }
        final MainNavigationActivity main = (MainNavigationActivity) activity;
        final Fragment chat = main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
        return chat instanceof ChatActivity && ((ChatActivity) chat).thread != null
                && ((ChatActivity) chat).thread.getId() == thread.getId() && !main.threadContainer.isPanelOpen();
    }

    /**
     * Removes the dismissed notification's thread entry. Every notification passed here must be a
     * MessageNotification.
     */
    @Override
    public final void onDismissed(InAppNotification notification) {
        MessageNotification messageNotification = (MessageNotification) notification;
        if (messageNotification != null) {
            this.notifications.remove(messageNotification.getThread());
        }
    }

}
