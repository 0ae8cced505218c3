package com.gallerex.messenger.db;

import android.net.Uri;

/**
 * The system's SMS store, observed for messages sent outside the app; a change to any message
 * notifies a descendant of this address.
 */
public final class OutgoingSmsUris {

    public static final Uri CONTENT_URI = Uri.parse("content://sms");

    private OutgoingSmsUris() {
    }
}
