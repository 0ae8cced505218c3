/*
 * Performs database changes requested by intents on IntentService's worker thread, one intent at a
 * time: deleting a thread, updating a group's thread rows from ContentValues, and closing a group.
 * Each branch reads its ID extra with -1 as the missing value and skips the work when the extra is
 * absent. After a change it broadcasts a UI event so screens can reload.
 */
package com.gallerex.messenger.db;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.utils.Analytics;

public class DBIntentService extends IntentService {

    public DBIntentService() { super(DBIntentService.class.getName()); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (IntentConsts.DB.deleteThreadAction.equals(action)) {
            // A thread count and chat refresh happen only when the ID is present and deleteThread
            // reports success.
            final long threadId = intent.getLongExtra(IntentConsts.extraThreadId, -1L);
            if (threadId != -1L && InviDatabaseHelper.getInstance().deleteThread(threadId)) {
                // Counts the threads left after the deletion, for the inbox-chats analytics event.
                long numChats = InviDatabaseHelper.getInstance().countThreads();
                Analytics.trackEvent("22_InboxChats", "numChats", numChats);
                UIEvents.sendChatUpdate();
            }
        }
        else if (IntentConsts.DB.updateGroupThreadAction.equals(action)) {
            final int groupId = intent.getIntExtra(IntentConsts.extraGroupId, -1);
            ContentValues values = intent.getParcelableExtra(IntentConsts.DB.extraValues);
            int rows = 0;
            if (groupId != -1 && values != null)
            {
                SQLiteDatabase database = InviDatabaseHelper.getInstance().getWritableDatabase();
                final String
                        groupWhere = String.format("%s = ?", "group_id");
                final String[]
                        whereArgs = { Integer.toString(groupId) };
                try {
                    // Updates every threads row with this group_id, bound as a string argument.
                    // The UI is notified only when at least one row changed. Any failure is
                    // printed and swallowed, leaving rows at 0.
                    rows = database.update("threads", values, groupWhere, whereArgs);
                    if (rows > 0)
                        UIEvents.sendMessageReceived();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (".ACTION_CLOSE_GROUP".equals(action))
        {
            final int groupId = intent.getIntExtra(IntentConsts.extraGroupId, -1);
            if (groupId != -1) {
                // The group ID is passed on as its decimal string.
                InviDatabaseHelper.getInstance().closeGroup(String.valueOf(groupId));
                UIEvents.sendMessageReceived();
            }
        }
    }
}
