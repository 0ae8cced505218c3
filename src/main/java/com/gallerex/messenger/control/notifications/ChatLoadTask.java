/*
 * Finds the sender of the service's current message in the local database in the background, then
 * on the main thread builds the popup's chat list around that sender. It reads and writes the
 * service's package-private fields directly, reading message only when it runs.
 */
package com.gallerex.messenger.control.notifications;

import android.os.AsyncTask;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.model.ChatAdapter;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;

final class ChatLoadTask extends AsyncTask
{
    final NotificationPopupService service;

    ChatLoadTask(NotificationPopupService service)
    {
        super();
        this.service = service;
    }

    protected final Object doInBackground(Object[] params)
    {
        InviDatabaseHelper dbHelper  = InviDatabaseHelper.getInstance();
        UserDescriptor     user = null;
        // Chat users are looked up by id, SMS and MMS senders by normalized phone number.
        if (!this.service.message.isSmsOrMms())
        {
            user = dbHelper.getUserByUuid(this.service.message.getSenderUsername());
        }
        else
        {
            user = dbHelper.getUserByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(this.service.message.getSenderUsername()));
        }

        // Previews are built only when a sender was found and none exist yet.
        if (user != null && this.service.message.getPreviews() == null)
        {
            this.service.message.createPreviews();
        }

        return user;
    }

    protected final void onPostExecute(Object userObj)
    {
        UserDescriptor user = (UserDescriptor) userObj;
        // user may be null; the adapter is still built and reply wired, but replying then does
        // nothing.
        this.service.user = user;
        this.service.chatAdapter = new ChatAdapter(InviApplication.getInstance(), user);
        this.service.chatList.setAdapter(this.service.chatAdapter);
        this.service.chatList.setOnItemClickListener(ItemClickListener.create(this));
        this.service.chatAdapter.addMessage(this.service.message);
        this.service.replyButton.setOnClickListener(this.service);
    }
}
