/*
 * Holds SQL creating the temporary messages table and an ascending index on its creation date.
 */
package com.gallerex.messenger.db;

/**
 * SQL creating the temporary messages table and its date index.
 */
public final class MessagesSchema {

        /**
         * Matching " messages" with its leading space renames both the CREATE TABLE name and the
         * index target to tmp_messages. Rows are unique per thread, external ID and channel type.
         * Deleting a threads row cascades to its messages when SQLite foreign keys are enabled.
         */
        public static final String CREATE_TABLE_SQL =
            ("CREATE TABLE messages (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "thread_id INTEGER," +
                "message_uuid TEXT UNIQUE," +
                "outgoing INTEGER," +
                "creation_date INTEGER," +
                "delivery_status TEXT," +
                "message_type TEXT," +
                "sender_username TEXT," +
                "searchable_content TEXT," +
                "message_data BLOB," +
                "flags INTEGER," +
                "channel INTEGER," +
                "channel_address TEXT," +
                "message_external_id INTEGER," +
                "local_transient_id INTEGER," +
                "mime_type TEXT," +
                "channel_type TEXT," +
                    "UNIQUE(thread_id, message_external_id, channel_type)," +
                "FOREIGN KEY (thread_id) REFERENCES threads(_id) ON DELETE CASCADE" +
            ");" +
                "CREATE INDEX index_date ON messages (creation_date ASC);")
                    .replace(" messages", " tmp_messages");

}
