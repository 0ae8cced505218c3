/*
 * Lists the two outcomes an invite can end in, sent or failed.
 */
package com.gallerex.messenger.friends.contacts;

public enum InviteStatus {
    INVITE_SENT, INVITE_FAILED
}
