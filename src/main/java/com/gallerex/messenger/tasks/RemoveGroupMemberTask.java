package com.gallerex.messenger.tasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.db.InviDatabaseHelper;

/**
 * Task to remove a member from a group.
 */
public final class RemoveGroupMemberTask extends AsyncTask<Object, Void, Integer> {

    private final Integer groupId;
    private final String inviUid;

    /**
     * RemoveGroupMemberTask constructor.
     *
     * @param groupId id of the group the member is removed from
     * @param inviUid unique user id base on which we will identify the user to be removed
     */
    public RemoveGroupMemberTask(Integer groupId, String inviUid) {
        this.groupId = groupId;
        this.inviUid = inviUid;
    }

    @Override
    protected final Integer doInBackground(Object... params) {
        return removeMember();
    }

    /**
     * Deletes the rows matching both groupId and inviUid inside a transaction. Returns groupId
     * even when no row matched, and null only if something threw.
     */
    private Integer removeMember() {
        SQLiteDatabase database = InviDatabaseHelper.getInstance().getWritableDatabase();
        Integer result = null;
        try {
            // Start transaction and grab other writing services from other threads.
            database.beginTransaction();

            String selection = String.format("%s = ? AND %s = ?", "group_id", "invi_uid");
            // Both values are bound as selection arguments, with groupId turned into its decimal
            // string.
            database.delete("group_members", selection, new String[]{String.valueOf(groupId), inviUid});

            database.setTransactionSuccessful();
            result = groupId;

            // Only non-negative group ids trigger the UI refresh.
            if (groupId >= 0) {
                UIEvents.sendMessageReceived();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The other threads are allowed to do writings from now on.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        return result;
    }
}
