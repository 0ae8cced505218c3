/*
 * Dialog click handler that holds one recipient and, on click, asks the fragment to show that
 * recipient through viewRecipient.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.DialogInterface;

import com.gallerex.messenger.chat.model.Recipient;

final class ViewRecipientClickListener implements DialogInterface.OnClickListener {

    private final CreateChatFragment fragment;
    private final Recipient recipient;

    private ViewRecipientClickListener(CreateChatFragment fragment, Recipient recipient) {
        this.fragment = fragment;
        this.recipient = recipient;
    }

    /**
     * Each call makes a new listener bound to the given fragment and recipient, since the
     * constructor is private.
     */
    public static DialogInterface.OnClickListener create(CreateChatFragment fragment, Recipient recipient) {
        return new ViewRecipientClickListener(fragment, recipient);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.viewRecipient(recipient);
    }
}
