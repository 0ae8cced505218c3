/*
 * Any click on the popup's background view dismisses the popup through the service.
 */
package com.gallerex.messenger.control.notifications;

import android.view.View;

final class DismissClickListener
    implements View.OnClickListener
{
    private final NotificationPopupService service;

    DismissClickListener(NotificationPopupService service)
    {
        this.service = service;
    }

    public final void onClick(View v)
    {
        this.service.dismiss();
    }
}
