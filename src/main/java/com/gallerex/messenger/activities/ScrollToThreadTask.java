package com.gallerex.messenger.activities;

import android.view.View;

import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

/**
 * Posted after the inbox list has selected the chat of a user: marks that chat's row as the one
 * on screen and opens the chat.
 */
public final class ScrollToThreadTask implements Runnable
{
    final MainNavigationActivity activity;
    final ThreadContainer container;
    final UserDescriptor user;
    final ThreadList threadList;

    public ScrollToThreadTask(MainNavigationActivity activity, ThreadContainer container, UserDescriptor user, ThreadList threadList)
    {
        this.activity = activity;
        this.container = container;
        this.user = user;
        this.threadList = threadList;
    }

    @Override
    public void run()
    {
        for (int i = 0; i < threadList.adapter.getCount(); ++i)
        {
            final ThreadDescriptor thread = (ThreadDescriptor) threadList.adapter.getItem(i);
            if (matches(thread))
            {
                View row = threadList.listView.getChildAt(i - threadList.listView.getFirstVisiblePosition());
                container.setThreadView(row);
                activity.openThread(thread, null);
                return;
            }
        }
        container.setThreadView(null);
        activity.openThread(null, user);
    }

    private boolean matches(ThreadDescriptor thread)
    {
        // The same match as the caller: app users by username, SMS users by normalized number.
        if (thread == null || thread.getAddress() == null)
        {
            return false;
        }
        if (user.getChannelType() == ChannelType.INVI)
        {
            return user.getUserName() != null && thread.getAddress().equals(user.getUserName());
        }
        return user.getChannelType() == ChannelType.SMS && thread.getChannelType() == ChannelType.SMS
                && user.phone != null && thread.getAddress().equals(ContactPhotoHelper.normalizePhoneNumber(user.phone));
    }
}
