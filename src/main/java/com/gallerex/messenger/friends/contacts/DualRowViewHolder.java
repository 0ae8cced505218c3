package com.gallerex.messenger.friends.contacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's views and the RecipientAdapter it was created for.
 */
final class DualRowViewHolder {

    ImageView chatPhoto;
    TextView contactName;
    ImageView removeButton;
    TextView invitationPending;

    final RecipientAdapter outer;

    DualRowViewHolder(RecipientAdapter adapter) {
        outer = adapter;
    }
}
