package com.gallerex.messenger.friends.contacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row's views and the RecipientAdapter it was created for.
 */
final class DualRowViewHolder {

    ImageView iconView;
    TextView titleView;
    ImageView secondIconView;
    TextView subtitleView;

    final RecipientAdapter outer;

    DualRowViewHolder(RecipientAdapter adapter) {
        outer = adapter;
    }
}
