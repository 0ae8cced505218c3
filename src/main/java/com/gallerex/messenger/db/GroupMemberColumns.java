/*
 * Projection for group-member queries joined with contacts, table-qualified where both tables
 * share column names such as _id and phone_number.
 */
package com.gallerex.messenger.db;

public final class GroupMemberColumns {

    public static final String[] COLUMNS =
    { "group_members._id", "group_members.group_id",
        "group_members.invi_uid",
            "group_members.phone_number",
            "contacts.display_name",
            "contacts.thumbnail_uri",
            "contacts.photo_uri" };
}
