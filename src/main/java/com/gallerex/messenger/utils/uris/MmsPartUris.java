package com.gallerex.messenger.utils.uris;

import android.net.Uri;

/**
 * The parts of the system's MMS messages (mid, ct, text, _data).
 */
public final class MmsPartUris {

    public static final Uri PART_URI = Uri.parse("content://mms/part");

    private MmsPartUris() {
    }
}
