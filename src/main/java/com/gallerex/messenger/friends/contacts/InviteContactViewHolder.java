/*
 * Holds the selection control, name, number, photo and container views for one contact row.
 */
package com.gallerex.messenger.friends.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class InviteContactViewHolder {

    View selectionButton;
    TextView nameText;
    TextView numberText;
    ImageView photo;
    ViewGroup container;
}
