package com.gallerex.messenger.view.widgets.notification;

/**
 * Told when an in-app notification has left the screen, whatever dismissed it.
 */
public interface NotificationDismissListener {
    public void onDismissed(InAppNotification notification);
}
