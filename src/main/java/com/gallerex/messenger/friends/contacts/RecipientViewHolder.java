package com.gallerex.messenger.friends.contacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's views of the RecipientAdapter.
 */
final class RecipientViewHolder {

    ImageView chatPhoto;
    TextView contactName;
    ImageView removeButton;
    TextView invitationPending;
}
