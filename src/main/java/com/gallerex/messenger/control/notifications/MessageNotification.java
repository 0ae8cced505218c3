/*
 * In-app banner for one incoming message in one thread, built on the dismissible notification
 * widget. It keeps the thread and message so PopupNotifier can key its shown banners by thread,
 * and it is its own action listener: the open action fires the thread's pending intent, and a
 * pinch dismissal hands the message back to notifyNewMessage.
 */
package com.gallerex.messenger.control.notifications;

import android.app.PendingIntent;
import android.content.Context;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.utils.EventBus;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.NotificationUtils;
import com.gallerex.messenger.view.widgets.notification.DismissibleNotification;
import com.gallerex.messenger.view.widgets.notification.NotificationActionListener;

public final class MessageNotification extends DismissibleNotification implements NotificationActionListener {
    private ThreadDescriptor                   thread;
    private MessageDescriptor                message;

    /**
     * A banner titled with the thread's name, showing the message's snippet. Picking an action
     * comes back to onActionSelected.
     */
    public MessageNotification(Context context, ThreadDescriptor thread, MessageDescriptor message) {
        super(context);
        this.thread = thread;
        this.message = message;
        setActionListener(this);
        setIcon(R.drawable.ic_notification);
        setTitle(thread.getTitleOrGroupName());
        // With a MIME type the snippet is derived from the type and abstract text; otherwise the
        // message's own notification snippet is used.
        setText(message.getMimeType() != null
                ? NotificationUtils.getMessageSnippet(message.getMimeType(), message.getAbstractMessage())
                : message.getNotificationsSnippet());
    }

    public final ThreadDescriptor getThread() {
        return this.thread;
    }

    public final MessageDescriptor getMessage() {
        return this.message;
    }

    /**
     * A pinch dismissal re-posts the message through notifyNewMessage, on the event bus since it
     * reads the database and the sender's picture; any other dismissal does nothing.
     */
    @Override
    protected final void onDismiss(boolean byPinch) {
        if (byPinch) {
            EventBus.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    NotificationUtils.notifyNewMessage(message, thread, false);
                }
            });
        }
    }

    @Override
    public final void onActionSelected(int id) {
        switch (id)
        {
            case ACTION_OPEN:
                try {
                    // The pending intent is built from the application context and sent at once;
                    // any exception, such as a cancelled intent, is logged and swallowed.
                    PendingIntent pendingIntent = NotificationUtils.createThreadPendingIntent(InviApplication.getInstance(), this.thread);
                    pendingIntent.send();
                } catch (Exception exception) {
                    Logger.logException("InviNotification", exception);
                }
                break;
            default:
                break;
        }
    }

}
