package com.gallerex.messenger.view.widgets.notification;

/**
 * Told which action the user picked on an in-app notification.
 */
public interface NotificationActionListener {
    public void onActionSelected(int id);
}
