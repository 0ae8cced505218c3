/*
 * Tapping any row of the popup's chat list, whatever its position, opens the full chat through the
 * service held by the load task.
 */
package com.gallerex.messenger.control.notifications;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
    implements AdapterView.OnItemClickListener
{
    private final ChatLoadTask task;

    private ItemClickListener(ChatLoadTask task)
    {
        this.task = task;
    }

    public static AdapterView.OnItemClickListener create(ChatLoadTask task)
    {
        return new ItemClickListener(task);
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        this.task.service.openChat();
    }
}
