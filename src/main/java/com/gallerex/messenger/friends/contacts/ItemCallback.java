/*
 * Single-method callback that receives the position of a selected item.
 */
package com.gallerex.messenger.friends.contacts;

public interface ItemCallback {
    public void onItemSelected(int position);
}
