package com.gallerex.messenger.activities;

import android.widget.ListView;

import com.gallerex.messenger.friends.contacts.ThreadListAdapter;

/**
 * The inbox list of the main screen: the list view and the adapter of its chats.
 */
public final class ThreadList
{
    public final ListView listView;
    public final ThreadListAdapter adapter;

    ThreadList(ListView listView, ThreadListAdapter adapter)
    {
        this.listView = listView;
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }
}
