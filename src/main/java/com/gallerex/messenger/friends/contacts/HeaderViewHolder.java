/*
 * Holds the single title view that a header row binds its text into.
 */
package com.gallerex.messenger.friends.contacts;

import android.widget.TextView;

/**
 * Stored in the header view's tag so rebinding skips findViewById.
 */
final class HeaderViewHolder {
    TextView titleView;
}
