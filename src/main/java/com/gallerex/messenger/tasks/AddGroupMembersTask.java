/*
 * Inserts one group_members row per given user for a single group inside one SQLite transaction,
 * off the UI thread, and yields the group id when the loop finishes without an exception, or null
 * when one is thrown.
 */
package com.gallerex.messenger.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class AddGroupMembersTask extends AsyncTask<Object, Void, Integer> {

    private final Integer groupId;
    private final ArrayList<UserDescriptor> users;

    public AddGroupMembersTask(Integer groupId, ArrayList<UserDescriptor> users) {
        this.groupId = groupId;
        this.users = users;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        return insertMembers();
    }

    private Integer insertMembers() {
        SQLiteDatabase database = InviDatabaseHelper.getInstance().getWritableDatabase();
        try {
            // Start transaction and grab other writing services from other threads.
            database.beginTransaction();

            // One ContentValues is reused for every row, so clearing it after each insert keeps a
            // user without a phone from inheriting the previous user's phone_number, e.g. user A
            // with a phone followed by user B without one.
            ContentValues values = new ContentValues();
            for (UserDescriptor descriptor : users) {

                values.put("group_id", groupId);

                if (StringUtils.isNotBlank(descriptor.username)) {
                    values.put("invi_uid", descriptor.username);
                }

                if (StringUtils.isNotBlank(descriptor.phone)) {
                    values.put("phone_number", descriptor.phone);
                }

                // insert reports a failed row by returning -1 rather than throwing, so such a row
                // does not roll back the others.
                database.insert("group_members", null, values);
                values.clear();
            }

            database.setTransactionSuccessful();
            return groupId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The other threads are allowed to do writings from now on.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        return null;
    }
}
