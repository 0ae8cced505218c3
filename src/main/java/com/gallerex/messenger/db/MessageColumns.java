/*
 * Projection of every messages table column, in the order MessagesSchema declares them.
 */
package com.gallerex.messenger.db;

/**
 * Names of the columns in the messages table
 */
public final class MessageColumns {
    public static final String[] COLUMNS =
    { "_id", "thread_id", "message_uuid", "outgoing", "creation_date",
            "delivery_status", "message_type", "sender_username",
            "searchable_content", "message_data", "flags",
        "channel", "channel_address", "message_external_id",
            "local_transient_id", "mime_type", "channel_type" };
}
