package com.gallerex.messenger.utils.uris;

import android.net.Uri;

/**
 * The system's SMS conversations, one row per conversation (_id, date, message_count,
 * recipient_ids, snippet...).
 */
public final class SmsUris {

    public static final Uri SMS_URI = Uri.parse("content://mms-sms/conversations?simple=true");

    private SmsUris() {
    }
}
