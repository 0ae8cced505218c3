/*
 * Forwards each key event on the popup's views to the service's onBackKey, whose result tells the
 * view whether the event was consumed, so down and up both arrive.
 */
package com.gallerex.messenger.control.notifications;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener
    implements View.OnKeyListener
{
    private final NotificationPopupService service;

    private BackKeyListener(NotificationPopupService service)
    {
        this.service = service;
    }

    public static View.OnKeyListener create(NotificationPopupService service)
    {
        return new BackKeyListener(service);
    }

    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        return this.service.onBackKey(keyCode);
    }
}
