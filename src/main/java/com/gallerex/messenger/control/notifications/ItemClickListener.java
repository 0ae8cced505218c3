package com.gallerex.messenger.control.notifications;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
    implements AdapterView.OnItemClickListener
{
    private final ChatLoadTask outer;

    private ItemClickListener(ChatLoadTask outer)
    {
        this.outer = outer;
    }

    public static AdapterView.OnItemClickListener create(ChatLoadTask outer)
    {
        return new ItemClickListener(outer);
    }

    /**
     * Tapping any message opens the full chat and keeps a typed draft first.
     */
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        this.outer.service.openChat();
    }
}
