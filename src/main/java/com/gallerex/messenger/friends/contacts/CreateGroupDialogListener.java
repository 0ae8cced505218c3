/*
 * Callbacks that a host activity must implement to receive the create-group dialog's Done and Skip
 * choices.
 */
package com.gallerex.messenger.friends.contacts;

public interface CreateGroupDialogListener {

    public void onCreateGroup(CreateGroupDialogFragment dialog);

    public void onCancelCreateGroup();
}
