/*
 * Holds the photo, name, number, selection button and container views of one contact row, looked
 * up once when the row is inflated.
 */
package com.gallerex.messenger.friends.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stored in the row view's tag so recycled rows reuse these lookups.
 */
final class ContactViewHolder {
    ImageView photoView;
    TextView nameView;
    TextView numberView;
    View selectionButton;
    ViewGroup container;
}
