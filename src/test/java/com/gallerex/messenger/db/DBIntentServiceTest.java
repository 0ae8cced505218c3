package com.gallerex.messenger.db;

import android.content.ContentValues;
import android.content.Intent;

import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBIntentServiceTest
{
    static void handle(Intent intent)
    {
        Robolectric.buildIntentService(DBIntentService.class, intent).create().handleIntent();
    }

    static Intent intent(String action)
    {
        return new Intent(RuntimeEnvironment.getApplication(), DBIntentService.class).setAction(action);
    }

    @Test
    public void renamingAndClosingAGroupChangeItsThread()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        ThreadDescriptor group = new ThreadDescriptor("group_7");
        group.setGroupId(7);
        group.setChatTitle("Climbers");
        group.setChannelType(ChannelType.INVI);
        long id = db.saveOrUpdateThread(group);

        ContentValues values = new ContentValues();
        values.put("chat_title", "Hikers");
        values.put("inbox_title", "Hikers");
        handle(intent(IntentConsts.DB.updateGroupThreadAction).putExtra(IntentConsts.extraGroupId, 7).putExtra(IntentConsts.DB.extraValues, values));
        assertEquals("Hikers", db.getThreadById(id).getChatTitle());

        handle(intent(".ACTION_CLOSE_GROUP").putExtra(IntentConsts.extraGroupId, 7));
        assertTrue(db.getThreadById(id).isGroupClosed());
    }

    @Test
    public void deletingAThreadDeletesItsMessagesAndTheNextMessageStartsANewOne()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor first = InviDatabaseHelperTest.sms(InviDatabaseHelperTest.PHONE, "one");
        db.saveMessage(first, true);

        handle(intent(IntentConsts.DB.deleteThreadAction).putExtra(IntentConsts.extraThreadId, first.getThreadId()));
        assertNull(db.getThreadById(first.getThreadId()));
        assertEquals(0, db.loadMessages(-1, null, 0, 0, 0).size());

        MessageDescriptor second = InviDatabaseHelperTest.sms(InviDatabaseHelperTest.PHONE, "two");
        assertTrue(db.saveMessage(second, true) >= 0);
        assertEquals(1, db.loadThreads(0, false).size());
    }
}
