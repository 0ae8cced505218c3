/*
 * Dialog click handler that stores a recipient list, a name, an item collection and a URI when it
 * is created, and on click forwards them unchanged to the fragment's sendMessages.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.DialogInterface;
import android.net.Uri;

import java.util.Collection;
import java.util.List;

final class SendMessagesClickListener implements DialogInterface.OnClickListener {

    private final CreateChatFragment fragment;
    private final List recipients;
    private final String name;
    private final Collection items;
    private final Uri uri;

    private SendMessagesClickListener(CreateChatFragment fragment, List recipients,
            String name, Collection items, Uri uri) {
        this.fragment = fragment;
        this.recipients = recipients;
        this.name = name;
        this.items = items;
        this.uri = uri;
    }

    /**
     * Factory that stands in for the private constructor, with each call making a new listener
     * bound to its own arguments.
     */
    public static DialogInterface.OnClickListener create(CreateChatFragment fragment, List recipients, String name, Collection items, Uri uri) {
        return new SendMessagesClickListener(fragment, recipients, name, items, uri);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are ignored, so any button this listener is attached to
        // triggers the send.
        fragment.sendMessages(recipients, name, items, uri);
    }
}
