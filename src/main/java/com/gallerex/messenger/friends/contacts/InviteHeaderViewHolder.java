/*
 * Holds the title text view of one header row.
 */
package com.gallerex.messenger.friends.contacts;

import android.widget.TextView;

final class InviteHeaderViewHolder {

    TextView title;
}
