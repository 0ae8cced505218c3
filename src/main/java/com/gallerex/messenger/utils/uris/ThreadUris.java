package com.gallerex.messenger.utils.uris;

import android.net.Uri;

/**
 * The system's MMS messages (thread_id, msg_box, date in seconds).
 */
public final class ThreadUris {

    public static final Uri CONTENT_URI = Uri.parse("content://mms");

    private ThreadUris() {
    }
}
