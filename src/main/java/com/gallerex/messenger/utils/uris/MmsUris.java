package com.gallerex.messenger.utils.uris;

import android.net.Uri;

/**
 * Addresses in the system's SMS/MMS store used for MMS work.
 */
public final class MmsUris {

    /** The MMS table; observed for MMS changes. */
    public static final Uri CONTENT_URI = Uri.parse("content://mms");

    /**
     * The conversations (column 3 is recipient_ids); with a conversation id appended, the
     * messages of that conversation.
     */
    public static final Uri MMS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    /** The canonical addresses that recipient_ids refer to (_id, address). */
    public static final Uri MMS_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-addresses");

    private MmsUris() {
    }
}
