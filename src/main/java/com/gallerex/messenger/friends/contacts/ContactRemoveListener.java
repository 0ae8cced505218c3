/*
 * Click listener, made through the static create factory, that asks an InviteContactsAdapter to
 * remove the contact at one position.
 */
package com.gallerex.messenger.friends.contacts;

import android.view.View;

final class ContactRemoveListener implements View.OnClickListener {

    private final InviteContactsAdapter adapter;
    /**
     * Fixed when the listener is made. A click removes whatever contact sits at this index at
     * click time.
     */
    private final int position;

    private ContactRemoveListener(final InviteContactsAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public static View.OnClickListener create(final InviteContactsAdapter adapter, final int position) {
        return new ContactRemoveListener(adapter, position);
    }

    @Override
    public final void onClick(final View v) {
        adapter.removeContact(position);
    }
}
