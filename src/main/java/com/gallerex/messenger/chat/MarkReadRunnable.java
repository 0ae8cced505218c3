/*
 * Marks a chat's unread messages as read: it zeroes the thread's unread count, saves the thread
 * through a background task, then loads recent RECEIVED and DISSMISED messages and either marks
 * each one READ locally or sends a read receipt for it.
 */
package com.gallerex.messenger.chat;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.tasks.ThreadSaveTask;
import com.gallerex.messenger.control.sms.SmsStore;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;

import java.util.List;

public final class MarkReadRunnable implements Runnable {
    final ChatActivity chat;

    public MarkReadRunnable(ChatActivity chat) {
        this.chat = chat;
    }

    @Override
    public final void run() {
        // A zero count skips everything, so a second run after the count is reset does no database
        // work.
        if (chat.thread.getUnreadMessageCount() != 0) {

            chat.thread.setUnreadMessageCount(0);
            new ThreadSaveTask().execute(chat.thread);

            //up to 250 received messages from the last 28 days
            List<MessageDescriptor> toMarkRead = InviDatabaseHelper.getInstance().loadMessages(
                    chat.thread.getId(),
                    new MessageDeliveryStatus[]{MessageDeliveryStatus.RECEIVED, MessageDeliveryStatus.DISSMISED},
                    0L,
                    250,
                    System.currentTimeMillis() - 2419200000L);

            // The age cutoff in the query above is now minus 2,419,200,000 ms, which is 28 days of
            // 86,400,000 ms each.
            for (MessageDescriptor message : toMarkRead) {
                // Group threads and non-INVI channels are set to READ in the local database;
                // one-to-one INVI messages are left unchanged here, and a read receipt goes out
                // through the core instead.
                if (chat.thread.isGroup() || message.getChannelType() != ChannelType.INVI) {
                    message.setDeliveryStatus(MessageDeliveryStatus.READ);
                    InviDatabaseHelper.getInstance().updateMessage(message);

                    // The system SMS store is touched only when this app is the default SMS app
                    // and the message carries an external id.
                    if (message.isSmsOrMms() && SmsStore.isDefaultSmsApp()) {
                        if (message.getExternalId() != null)
                            SmsStore.markAsRead(message);
                    }
                } else {
                    InviApplication
                            .getInstance()
                            .core.sendReadReceipt(message);
                }
            }
        }

    }
}
