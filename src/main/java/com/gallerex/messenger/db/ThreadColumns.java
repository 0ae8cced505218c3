/*
 * Projections for thread queries: ID_COLUMN fetches row IDs only, and COLUMNS lists the thread
 * fields. The _id and channel_type columns are qualified with threads because the contacts and
 * messages tables also have them.
 */
package com.gallerex.messenger.db;

public final class ThreadColumns {

    public static final String[] ID_COLUMN = new String[]{ "_id" };

    public static final String[] COLUMNS =
    { "threads._id", "participants_id", "thread_uuid", "inbox_title", "chat_title",
        "last_modified", "last_message_snippet", "unread_message_count", "last_seen", "last_sent_message_uuid",
        "last_acknowledged_message_uuid", "last_acknowledged_message_time", "draft", "message_channel_type",
        "message_channel_address", "cover_photo_uri", "archived", "group_id", "group_owner", "is_muted",
            "is_group_closed", "threads.channel_type", "force_sms", "from_device", "phone_number", "thumbnail_uri" };
}
