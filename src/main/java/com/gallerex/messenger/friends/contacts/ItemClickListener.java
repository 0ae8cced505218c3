/*
 * Click handler bound to one adapter row position, which forwards that position to the adapter's
 * listener when one is set.
 */
package com.gallerex.messenger.friends.contacts;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {

    private final int position;
    private final ContactsAdapter adapter;

    private ItemClickListener(ContactsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public static View.OnClickListener create(ContactsAdapter adapter, int position) {
        return new ItemClickListener(adapter, position);
    }

    @Override
    public final void onClick(View view) {
        // The listener is read on each click, so a listener set after binding still receives the
        // click.
        if (adapter.listener != null) {
            adapter.listener.onItemSelected(position);
        }
    }
}
