package com.gallerex.messenger.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.FileUtils;

import java.io.File;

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
     * snapshot is the picture the panel took of what it sends (the map): it is kept in a file and
     * becomes the picture of the message's preview.
     */
    public void send(MessageDescriptor message, Bitmap snapshot)
    {
        ChatActivity chat = activity.getChat();
        if (chat != null)
        {
            if (snapshot != null)
            {
                message.createPreviews();
                File file = new File(activity.getCacheDir(), "snapshot_" + System.currentTimeMillis() + ".png");
                if (message.getPreviews() != null && FileUtils.saveBitmap(file, snapshot, false))
                {
                    for (PreviewDescriptor preview : message.getPreviews())
                    {
                        preview.setImageFileName(Uri.fromFile(file).toString());
                    }
                }
            }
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
