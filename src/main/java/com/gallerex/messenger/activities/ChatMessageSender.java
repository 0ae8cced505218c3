package com.gallerex.messenger.activities;

import android.content.Intent;
import android.graphics.Bitmap;

import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.service.InviService;

/**
 * Sends messages from the main screen's chat through InviService.
 */
public final class ChatMessageSender
{
    final MainNavigationActivity activity;

    ChatMessageSender(MainNavigationActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Sends a message made by a media panel (a map location, a web page, a game) into the chat on
     * screen, which addresses it, shows it and checks it before it comes back to sendMessage. The
     * snapshot is the picture the panel took of what it sends; the chat shows the message itself,
     * so it is not kept.
     */
    public void send(MessageDescriptor message, Bitmap snapshot)
    {
        ChatActivity chat = activity.getChat();
        if (chat != null)
        {
            chat.sendMessage(message);
        }
    }

    /**
     * Hands a checked, addressed message to InviService ("send_message"), which stores it and
     * sends it over the app's servers or by SMS/MMS.
     */
    public void sendMessage(MessageDescriptor message)
    {
        activity.startService(new Intent(activity, InviService.class)
                .putExtra("invi.command", "send_message")
                .putExtra("invi.message", message));
    }
}
