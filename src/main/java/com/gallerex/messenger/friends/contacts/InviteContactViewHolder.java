package com.gallerex.messenger.friends.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class InviteContactViewHolder {

    View divider;
    TextView nameText;
    TextView detailText;
    ImageView photo;
    ViewGroup container;
}
