package com.gallerex.messenger.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.gallerex.messenger.InviApplication;

import com.gallerex.messenger.chat.messages.MessagePageLoader;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.snappydb.DBFactory;
import com.gallerex.messenger.utils.paging.PagingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InviDatabaseHelperTest
{
    static final String PHONE = "+15550001111";

    static MessageDescriptor sms(String sender, String text)
    {
        MessageDescriptor message = MessageFactory.newTextMessage(sender, text, PHONE);
        message.setChannelType(ChannelType.SMS);
        return message;
    }

    @Test
    public void incomingFromANewNumberMakesAThreadThatAnOutgoingReplyJoins()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor incoming = sms(PHONE, "hello there");
        assertTrue(db.saveMessage(incoming, true) >= 0);
        MessageDescriptor outgoing = sms(null, "hi back");
        outgoing.setCreationTime(incoming.getCreationTime() + 1000);
        assertTrue(db.saveMessage(outgoing, false) >= 0);
        assertEquals(incoming.getThreadId(), outgoing.getThreadId());

        List<ThreadDescriptor> threads = db.loadThreads(0, false);
        assertEquals(1, threads.size());
        assertEquals(PHONE, threads.get(0).getChatTitle());
        assertEquals(1, threads.get(0).getUnreadMessageCount());
        assertTrue(threads.get(0).getLastMessageSnippet().endsWith("hi back"));
    }

    @Test
    public void aSentMessageOlderThanTheLastReplyLeavesTheSnippetToTheReply()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor incoming = sms(PHONE, "hello there");
        db.saveMessage(incoming, true);
        MessageDescriptor outgoing = sms(null, "sent before it");
        outgoing.setCreationTime(incoming.getCreationTime() - 1000);
        db.saveMessage(outgoing, false);
        assertTrue(db.updateThreadSnippet(outgoing));
        assertTrue(db.getThreadById(outgoing.getThreadId()).getLastMessageSnippet().endsWith("hello there"));
    }

    @Test
    public void aSnippetOrDraftIsAChangeFromAThreadWithout()
    {
        ThreadDescriptor stored = new ThreadDescriptor(PHONE);
        ThreadDescriptor shown = new ThreadDescriptor(PHONE);
        shown.setLastMessageSnippet("hello");
        assertEquals(1, shown.compareTo(stored));
        shown.setLastMessageSnippet(null);
        shown.setDraft("half typed");
        assertEquals(1, shown.compareTo(stored));
        assertEquals(0, stored.compareTo(new ThreadDescriptor(PHONE)));
    }

    @Test
    public void aGroupThreadMadeFromItsIdIsTheThreadOfItsGroupAddress()
    {
        Set<ThreadDescriptor> threads = new HashSet<>(Arrays.asList(new ThreadDescriptor(7), new ThreadDescriptor(8)));
        assertEquals(2, threads.size());
        assertTrue(threads.contains(new ThreadDescriptor("group_7")));
    }

    @Test
    public void usersWithoutAPhoneSortBeforeThoseWithOne()
    {
        UserDescriptor appUser = new UserDescriptor();
        appUser.username = "300";
        UserDescriptor kim = new UserDescriptor();
        kim.phone = PHONE;
        List<UserDescriptor> users = new ArrayList<>(Arrays.asList(kim, appUser));
        Collections.sort(users);
        assertEquals(Arrays.asList(appUser, kim), users);
    }

    @Test
    public void theChatPagesBackThroughSixtyMessages()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        long time = 1_600_000_000_000L;
        for (int i = 0; i < 60; i++)
        {
            MessageDescriptor message = sms(PHONE, "message " + i);
            message.setCreationTime(time + i);
            assertTrue(db.saveMessage(message, true) >= 0);
        }
        MessagePageLoader loader = new MessagePageLoader(null, db.loadThreads(0, false).get(0), null);
        PagingState state = new PagingState();
        List<MessageDescriptor> newest = loader.loadNextPage(state);
        assertEquals(50, newest.size());
        assertEquals("message 10", newest.get(0).getText());
        assertEquals("message 59", newest.get(49).getText());
        List<MessageDescriptor> oldest = loader.loadNextPage(state);
        assertEquals(10, oldest.size());
        assertEquals("message 0", oldest.get(0).getText());
        assertFalse(state.hasMore);
    }

    @Test
    public void aDeliveryStatusUpdateIsReadBack()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor outgoing = sms(null, "are you there");
        outgoing.setDeliveryStatus(MessageDeliveryStatus.SENT);
        db.saveMessage(outgoing, false);
        outgoing.setDeliveryStatus(MessageDeliveryStatus.DELIVERED);
        assertTrue(db.updateDeliveryStatus(outgoing));
        assertEquals(MessageDeliveryStatus.DELIVERED, db.getDeliveryStatusByUuid(outgoing.getMessageUuid()));
        assertEquals(MessageDeliveryStatus.DELIVERED, db.loadMessages(outgoing.getThreadId(), null, 0, 0, 0).get(0).getDeliveryStatus());
    }

    /** Threads as an older version left them: the columns of version 38 (before is_muted). */
    static final String THREADS_38 = "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,participants_id TEXT,thread_uuid TEXT,inbox_title TEXT,chat_title TEXT,last_modified INTEGER,last_message_snippet TEXT,group_id INTEGER,group_owner INTEGER,unread_message_count INTEGER,last_seen TEXT,last_sent_message_uuid TEXT,last_acknowledged_message_uuid TEXT,last_acknowledged_message_time TEXT,draft TEXT,message_channel_type INTEGER,message_channel_address TEXT,cover_photo_uri TEXT,archived INTEGER)";
    static final String MESSAGES_38 = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,thread_id INTEGER,message_uuid TEXT UNIQUE,outgoing INTEGER,creation_date INTEGER,delivery_status TEXT,message_type TEXT,sender_username TEXT,searchable_content TEXT,message_data BLOB,flags INTEGER,message_external_id INTEGER,local_transient_id INTEGER,channel INTEGER,channel_address TEXT)";

    /** Replaces the app's database with one of the given version, made by these statements. */
    static void makeDatabase(int version, String... statements)
    {
        Application app = RuntimeEnvironment.getApplication();
        InviDatabaseHelper.getInstance().close();
        app.deleteDatabase("InviDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("InviDB"), null);
        for (String statement : statements)
        {
            old.execSQL(statement);
        }
        old.setVersion(version);
        old.close();
    }

    static String blob(String text)
    {
        return "X'" + HexFormat.of().formatHex(MessageFactory.newTextMessage("200", text, "200").toDatabaseBlob()) + "'";
    }

    @Test
    public void aVersion38DatabaseUpgradesOnOpenAndKeepsItsChat()
    {
        makeDatabase(38, THREADS_38, MESSAGES_38,
                "CREATE TABLE previews (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,generated INTEGER,preview_type TEXT,link TEXT,attachment_id INTEGER,preview_data BLOB)",
                "CREATE TABLE group_members(_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id VARCHAR,invi_uid VARCHAR,phone_number VARCHAR,UNIQUE(group_id, invi_uid))",
                "INSERT INTO threads (chat_title,last_modified,last_message_snippet,unread_message_count,message_channel_address,archived) VALUES ('Old friend',1500000000000,'old text',2,'200',0)",
                "INSERT INTO messages (thread_id,message_uuid,outgoing,creation_date,delivery_status,message_type,sender_username,message_data,flags,message_external_id,channel_address) VALUES (1,'u1',0,1500000000000,'RECEIVED','TEXT','200'," + blob("old text") + ",0,77,'200')");

        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        ThreadDescriptor thread = db.loadThreads(0, false).get(0);
        assertEquals("Old friend", thread.getChatTitle());
        assertEquals(2, thread.getUnreadMessageCount());
        assertEquals(ChannelType.INVI, thread.getChannelType());
        MessageDescriptor message = db.loadMessages(thread.getId(), null, 0, 0, 0).get(0);
        assertEquals("old text", message.getText());
        assertEquals(MessageDescriptor.MessageType.NewMessage, message.getType());
        assertEquals(Long.valueOf(77), message.getExternalId());
        assertEquals(50, db.getReadableDatabase().getVersion());
    }

    @Test
    public void aVersion49DatabaseUpgradesOnOpenAndKeepsItsRows()
    {
        makeDatabase(49, THREADS_38, MESSAGES_38,
                "ALTER TABLE threads ADD COLUMN is_muted INTEGER", "ALTER TABLE threads ADD COLUMN is_group_closed INTEGER",
                "ALTER TABLE threads ADD COLUMN channel_type TEXT", "ALTER TABLE threads ADD COLUMN force_sms INTEGER",
                "ALTER TABLE messages ADD COLUMN mime_type TEXT", "ALTER TABLE messages ADD COLUMN channel_type TEXT",
                "CREATE TABLE previews (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,generated INTEGER,preview_type TEXT,link TEXT,attachment_id INTEGER,preview_data BLOB,file_name TEXT)",
                ContactsSchema.CREATE_TABLE_SQL.replace("tmp_contacts", "contacts"),
                "INSERT INTO contacts (phone_number,display_name,lookup_key,phone_number_normalized,channel_type) VALUES ('+15550001111','Kim','k1','15550001111','SMS')",
                "INSERT INTO threads (chat_title,last_modified,unread_message_count,message_channel_address,archived,channel_type,force_sms) VALUES ('+15550001111',1500000000000,0,'15550001111',0,'SMS',0)",
                "INSERT INTO messages (thread_id,message_uuid,outgoing,creation_date,delivery_status,message_type,message_data,flags,message_external_id,channel_address,channel_type) VALUES (1,'u1',1,1500000000000,'DELIVERED','NewMessage'," + blob("sent before") + ",0,5,'+15550001111','SMS')");

        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        ThreadDescriptor thread = db.loadThreads(0, false).get(0);
        MessageDescriptor message = db.loadMessages(thread.getId(), null, 0, 0, 0).get(0);
        assertEquals("sent before", message.getText());
        assertEquals("+15550001111", message.getAddress());
        assertEquals(Long.valueOf(5), message.getExternalId());
        assertEquals(MessageDeliveryStatus.DELIVERED, message.getDeliveryStatus());
        assertEquals("Kim", db.getDisplayNameByNormalizedPhone("15550001111"));
    }

    @Test
    public void aCachedNameOutlivesReopeningTheStore() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        UserDescriptor user = new UserDescriptor();
        user.phone = "+15550002222";
        user.displayName = "Dana";
        user.setChannelType(ChannelType.SMS);
        InviDatabaseHelper.getInstance().saveUser(user);
        ((InviApplication) app).getCacheStorage(true).close();

        DatabaseCache reopened = new DatabaseCache(DBFactory.open(app, "InviCache"));
        assertEquals("Dana", reopened.nameCache.get("15550002222"));
    }

    @Test
    public void aRedeliveredMessageIsRefusedAndNotCountedTwice()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor incoming = sms(PHONE, "once");
        db.saveMessage(incoming, true);
        MessageDescriptor again = sms(PHONE, "once");
        again.setMessageUuid(incoming.getMessageUuid());
        assertTrue(db.saveMessage(again, true) < 0);
        assertEquals(1, db.loadThreads(0, false).get(0).getUnreadMessageCount());
    }

    @Test
    public void externalIdFlagsDataAndAcknowledgementAreReadBack()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        MessageDescriptor sent = sms(null, "draft text");
        db.saveMessage(sent, false);
        assertTrue(db.updateExternalId(sent.getMessageUuid(), 42));
        sent.setFlag(2);
        assertTrue(db.updateMessageFlags(sent));
        sent.setAbstractMessage(MessageFactory.newTextMessage(null, "final text", PHONE).getAbstractMessage());
        assertTrue(db.updateMessageData(sent));
        assertTrue(db.updateLastAcknowledged(sent.getMessageUuid(), 1234L));

        MessageDescriptor read = db.loadMessages(sent.getThreadId(), null, 0, 0, 0).get(0);
        assertEquals(Long.valueOf(42), read.getExternalId());
        assertTrue(read.isFlagSet(2));
        assertEquals("final text", read.getText());
        ThreadDescriptor thread = db.getThreadById(sent.getThreadId());
        assertEquals(sent.getMessageUuid(), thread.getLastAcknowledgedMessageUuid());
        assertEquals(1234L, thread.getLastAcknowledgedMessageTime());
        assertEquals(sent.getMessageUuid(), db.getMessageUuidByExternalId(42, PHONE));
    }

    @Test
    public void aContactNamesItsSmsChatAndLinkingItToAnAppUserMovesTheChat()
    {
        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        UserDescriptor kim = new UserDescriptor();
        kim.phone = "+1 555-000-1111";
        kim.displayName = "Kim";
        kim.lookupKey = "k1";
        assertEquals(1, db.insertContacts(List.of(kim), true, false));
        MessageDescriptor incoming = sms(PHONE, "hi");
        db.saveMessage(incoming, true);
        assertEquals("Kim", db.loadThreads(0, false).get(0).getChatTitle());

        db.linkContactsToUsers(Map.of(kim.phone, "300").entrySet());
        ThreadDescriptor moved = db.getThreadById(incoming.getThreadId());
        assertEquals(ChannelType.INVI, moved.getChannelType());
        assertEquals("300", moved.getAddress());
        MessageDescriptor fromApp = MessageFactory.newTextMessage("300", "now in the app", "300");
        fromApp.setChannelType(ChannelType.INVI);
        assertTrue(db.saveMessage(fromApp, true) >= 0);
        assertEquals(incoming.getThreadId(), fromApp.getThreadId());
        assertEquals("Kim", db.loadMessages(moved.getId(), null, 0, 0, 0).get(1).getSenderDisplayName());
    }

    @Test
    public void aVersion45DatabaseNormalizesItsContactsOnUpgrade()
    {
        makeDatabase(45, THREADS_38, MESSAGES_38,
                "ALTER TABLE threads ADD COLUMN is_muted INTEGER", "ALTER TABLE threads ADD COLUMN is_group_closed INTEGER",
                "ALTER TABLE messages ADD COLUMN mime_type TEXT",
                "CREATE TABLE previews (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,generated INTEGER,preview_type TEXT,link TEXT,attachment_id INTEGER,preview_data BLOB,file_name TEXT)",
                "CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number TEXT NOT NULL, display_name TEXT NOT NULL, lookup_key TEXT NOT NULL, invi_uuid TEXT, photo_uri TEXT, from_device INT)",
                "CREATE TABLE contact_emails(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup_key TEXT NOT NULL, email TEXT NOT NULL)",
                "INSERT INTO contacts (phone_number,display_name,lookup_key,invi_uuid,from_device) VALUES ('15550001111','Kim','k1','300',1)");

        InviDatabaseHelper db = InviDatabaseHelper.getInstance();
        assertEquals("Kim", db.getDisplayNameByNormalizedPhone("15550001111"));
        assertEquals("15550001111", db.getNormalizedPhoneByUuid("300"));
        assertEquals(ChannelType.INVI, db.getUserByUuid("300").getChannelType());
    }
}
