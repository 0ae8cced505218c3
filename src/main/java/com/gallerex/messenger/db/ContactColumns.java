/*
 * Column projection for contact queries, listing ContactsSchema's columns in their declared order.
 */
package com.gallerex.messenger.db;

public final class ContactColumns {

    public static final String[] COLUMNS =
    { "_id", "phone_number", "display_name", "lookup_key",
        "invi_uuid", "photo_uri", "from_device", "channel_type",
        "thumbnail_uri", "phone_number_normalized"
    };
}
