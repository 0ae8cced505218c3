package com.gallerex.messenger.db;

/**
 * The array of columns to project from a join of the messages table and the previews table.
 */
public final class MessageJoinColumns {

    /**
     * Both tables have an _id column; the aliases _message_id and _preview_id keep the two apart
     * in the result.
     */
    public static final String[] COLUMNS =
    { "messages._id AS _message_id", "thread_id", "message_uuid", "outgoing", "creation_date",
     "delivery_status", "message_type",  "sender_username", "searchable_content", "message_data", "flags",
        "channel", "channel_address", "previews._id AS _preview_id", "message_id", "generated", "preview_type",
        "link", "attachment_id", "preview_data", "local_transient_id", "message_external_id", "file_name",
            "mime_type", "channel_type"
    };
}
