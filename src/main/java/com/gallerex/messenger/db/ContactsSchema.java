/*
 * Holds the SQL that creates the temporary contacts table, with one row allowed per normalized
 * phone number.
 */
package com.gallerex.messenger.db;

/**
 * SQL creating the temporary contacts table.
 */
public final class ContactsSchema {

    /**
     * The table name is rewritten to tmp_contacts after concatenation. String.replace swaps every
     * occurrence of "contacts", and in this string it appears only in the CREATE TABLE clause.
     */
    public static final String CREATE_TABLE_SQL =
            ("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "phone_number TEXT NOT NULL, display_name TEXT NOT NULL, " +
                "lookup_key TEXT NOT NULL, invi_uuid TEXT, photo_uri TEXT, " +
                "from_device INT, channel_type TEXT, thumbnail_uri TEXT, " +
                "phone_number_normalized TEXT NOT NULL, " +
                "UNIQUE(phone_number_normalized));")
                    .replace("contacts", "tmp_contacts")
                    .replace("UNIQUE(phone_number)", "UNIQUE(phone_number_normalized)");
}
