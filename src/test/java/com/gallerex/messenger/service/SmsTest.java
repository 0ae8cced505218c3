package com.gallerex.messenger.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.TwoUsers;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.receivers.MmsReceiver;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsTest extends HostedTest
{
    private static final String BOB = "+15557654321";

    public SmsTest()
    {
        super(InviService.class, ListenSmsService.class, SmsMmsListenerService.class, SmsImportService.class);
    }

    private ContentProviderController<device.TelephonyProvider> deviceStore;

    @Before
    public void installTheDeviceStore()
    {
        // as Android has it: one provider for the three authorities
        deviceStore = Robolectric.buildContentProvider(device.TelephonyProvider.class).create("sms;mms;mms-sms");
    }

    @After
    public void removeTheDeviceStore()
    {
        deviceStore.shutdown();
    }

    private static ContentResolver store()
    {
        return app().getContentResolver();
    }

    /** A column of the device store's first row. */
    private static String provider(String uri, String column, String selection)
    {
        return first(store().query(Uri.parse(uri), new String[] {column}, selection, null, null));
    }

    private final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

    /** Starts the app and sends the message to Bob's number (no app user's) as a chat does, until the radio has it. */
    private MessageDescriptor send(MessageDescriptor message) throws Exception
    {
        startApp(0);
        radio.clearLastSentTextMessageParams();
        radio.clearLastSentMultimediaMessageParams();
        message.setType(MessageDescriptor.MessageType.NewMessage);
        message.setChannelType(MessageDescriptor.ChannelType.SMS);
        // the chat's hand-over (ChatMessageSender)
        app().startService(new Intent(app(), InviService.class).putExtra("invi.command", "send_message").putExtra("invi.message", message));
        await(() -> radio.getLastSentTextMessageParams() != null || radio.getLastSentMultimediaMessageParams() != null);
        return message;
    }

    @Test
    public void anSmsToANonAppNumberGoesThroughSmsManagerAndFollowsItsSentAndDeliveredState() throws Exception
    {
        MessageDescriptor sms = send(MessageFactory.newTextMessage(null, "See you at 8", BOB));
        assertEquals("See you at 8", radio.getLastSentTextMessageParams().getText());
        assertEquals(BOB, radio.getLastSentTextMessageParams().getDestinationAddress());

        radio.getLastSentTextMessageParams().getSentIntent().send(app(), Activity.RESULT_OK, null);
        await(() -> "SENT".equals(message("delivery_status", sms.getMessageUuid()))
                && "2".equals(provider("content://sms", "type", "body='See you at 8'")));
        radio.getLastSentTextMessageParams().getDeliveryIntent().send(app(), Activity.RESULT_OK,
                new Intent().putExtra("pdu", Pdus.statusReport(BOB, 0)).putExtra("format", "3gpp"));
        await(() -> "DELIVERED".equals(message("delivery_status", sms.getMessageUuid()))
                && "0".equals(provider("content://sms", "status", "body='See you at 8'")));
        assertEquals("1", message("COUNT(*)", "See you at 8"));
    }

    @Test
    public void anSmsForcedInAnAppUsersChatGoesToHisNumberAndIsSentAndDeliveredInThatChat() throws Exception
    {
        startApp(0);
        TwoUsers.User pia = TwoUsers.register("+15550134460", "Pia");
        TwoUsers.addContact(pia);
        TwoUsers.inBackground(() -> {
            MessageDescriptor hello = MessageFactory.newTextMessage(pia.id, "Hi there", pia.id);
            hello.setType(MessageDescriptor.MessageType.NewMessage);
            hello.setChannelType(MessageDescriptor.ChannelType.INVI);
            return InviDatabaseHelper.getInstance().saveMessage(hello, false);
        });
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        ListView inbox = main.findViewById(R.id.inbox_list);
        await(() -> inbox.getChildCount() > 0);

        // the row's "…", then "Send as SMS"; then the chat
        inbox.getChildAt(0).findViewById(R.id.btn_expand_inbox_quick_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_action_force_sms));
        await(() -> "1".equals(query("SELECT force_sms FROM threads")));
        inbox.performItemClick(inbox.getChildAt(0), 0, inbox.getItemIdAtPosition(0));
        ChatActivity[] chat = new ChatActivity[1];
        await(() -> (chat[0] = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName())) != null
                && chat[0].thread != null && chat[0].thread.isSmsMmsForced());
        radio.clearLastSentTextMessageParams();
        chat[0].messageInput.setText("Pia, this one by SMS");
        chat[0].getView().findViewById(R.id.send_button).performClick();

        await(() -> radio.getLastSentTextMessageParams() != null);
        assertEquals(pia.phone, radio.getLastSentTextMessageParams().getDestinationAddress());
        radio.getLastSentTextMessageParams().getSentIntent().send(app(), Activity.RESULT_OK, null);
        await(() -> "SENT".equals(message("delivery_status", "Pia, this one by SMS")));
        radio.getLastSentTextMessageParams().getDeliveryIntent().send(app(), Activity.RESULT_OK,
                new Intent().putExtra("pdu", Pdus.statusReport(pia.phone, 0)).putExtra("format", "3gpp"));
        await(() -> "DELIVERED".equals(message("delivery_status", "Pia, this one by SMS")));
        assertEquals("SMS", message("channel_type", "Pia, this one by SMS"));
        assertEquals(String.valueOf(chat[0].thread.getId()), message("thread_id", "Pia, this one by SMS"));
    }

    @Test
    public void anSmsTheRadioCannotSendIsMarkedFailedInTheAppAndInTheStore() throws Exception
    {
        MessageDescriptor sms = send(MessageFactory.newTextMessage(null, "No signal here", BOB));
        radio.getLastSentTextMessageParams().getSentIntent().send(app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        await(() -> "SEND_FAILED".equals(message("delivery_status", sms.getMessageUuid()))
                && "5".equals(provider("content://sms", "type", "body='No signal here'")));
        assertEquals(String.valueOf(SmsManager.RESULT_ERROR_NO_SERVICE), provider("content://sms", "error_code", "body='No signal here'"));
    }

    @Test
    public void aPictureToANonAppNumberGoesAsAnMmsAndIsSent() throws Exception
    {
        File picture = new File(app().getCacheDir(), "picture.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        MessageDescriptor mms = send(MessageFactory.newPictureMessage(picture.getPath(), null, null, BOB, ContentType.IMAGE_JPEG));
        radio.getLastSentMultimediaMessageParams().getSentIntent().send(app(), Activity.RESULT_OK, null);
        await(() -> "SENT".equals(message("delivery_status", mms.getMessageUuid()))
                && "MMS".equals(message("channel_type", mms.getMessageUuid())));
    }

    @Test
    public void aReceivedMmsIsDownloadedStoredAndBroughtIntoItsChat() throws Exception
    {
        startApp(0);
        await(() -> service(SmsMmsListenerService.class) != null);
        // the host's part: Robolectric matches manifest receivers by action only, not by MIME type
        new MmsReceiver().onReceive(app(), new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", Pdus.mmsNotification(BOB, "http://mmsc.example/m1")));
        await(() -> radio.getLastDownloadedMultimediaMessageParams() != null);
        assertEquals("http://mmsc.example/m1", radio.getLastDownloadedMultimediaMessageParams().getLocationUrl());
        Uri download = radio.getLastDownloadedMultimediaMessageParams().getContentUri();
        try (OutputStream carrier = new FileOutputStream(new File(app().getCacheDir(), download.getLastPathSegment())))
        {
            carrier.write(Pdus.mmsRetrieved(BOB, "Look at this"));
        }
        radio.getLastDownloadedMultimediaMessageParams().getDownloadedIntent().send(app(), Activity.RESULT_OK, null);
        await(() -> message("_id", "Look at this") != null);
        assertEquals("1", provider("content://mms/inbox", "COUNT(*)", null));
        assertEquals(message("thread_id", "Look at this"),
                query("SELECT thread_id FROM messages WHERE mime_type LIKE 'image%'"));
    }

    private static Intent incomingSms(String action, String from, String text)
    {
        return new Intent(action).putExtra("pdus", new Object[] {Pdus.deliver(from, text)}).putExtra("format", "3gpp");
    }

    @Test
    public void aReceivedSmsIsStoredInItsThreadShownAndNotifiedAndAsDefaultAppWrittenToTheStore() throws Exception
    {
        startApp(0);
        app().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, BOB, "Running late"));
        await(() -> message("_id", "Running late") != null);
        String thread = message("thread_id", "Running late");
        assertEquals("Running late", query("SELECT last_message_snippet FROM threads WHERE _id=?", thread));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1);

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app().getPackageName());
        app().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, BOB, "Got a table"));
        app().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, BOB, "Got a table"));
        await(() -> "1".equals(provider("content://sms/inbox", "COUNT(*)", "body='Got a table'"))
                && thread.equals(message("thread_id", "Got a table")));
        assertEquals("1", message("COUNT(*)", "Got a table"));
        assertEquals(provider("content://sms/inbox", "_id", "body='Got a table'"),
                message("message_external_id", "Got a table"));
    }

    /** A received MMS in the device's store, of one text part. */
    private static void mms(long threadId, String text)
    {
        ContentValues mms = new ContentValues();
        mms.put("thread_id", threadId);
        mms.put("date", 1700000180L);
        mms.put("m_type", 132);
        Uri row = store().insert(Uri.parse("content://mms/inbox"), mms);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", text);
        store().insert(Uri.withAppendedPath(row, "part"), part);
    }

    /** Starts the app, imports the device's history and opens the inbox as after registration. */
    private void importHistory() throws Exception
    {
        startApp(0);
        SmsImportService.startImport();
        run();
        Robolectric.buildActivity(MainNavigationActivity.class, new Intent(app(), MainNavigationActivity.class)
                .putExtra(IntentConsts.extraFromRegistration, true)).setup();
    }

    private static long sms(String address, String body, int type, long date)
    {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        Uri row = store().insert(Uri.parse("content://sms"), values);
        return Long.parseLong(provider(row.toString(), "thread_id", null));
    }

    @Test
    public void theImportBringsTheDevicesSmsThreadsAndMmsIntoTheApp() throws Exception
    {
        sms("+15550001111", "Hello from Alice", 1, 1700000000000L);
        sms("+15550001111", "Hi Alice", 2, 1700000060000L);
        mms(sms(BOB, "Bob here", 1, 1700000120000L), "Photo caption");

        importHistory();
        await(() -> "4".equals(query("SELECT COUNT(*) FROM messages WHERE channel_type IN ('SMS', 'MMS')")));
        assertEquals("2", query("SELECT COUNT(DISTINCT thread_id) FROM messages WHERE channel_type IN ('SMS', 'MMS')"));
        assertEquals(message("thread_id", "Bob here"), message("thread_id", "Photo caption"));
        assertTrue(query("SELECT last_message_snippet FROM threads WHERE _id = "
                + "(SELECT thread_id FROM messages WHERE searchable_content LIKE '%Hello from Alice%')").endsWith("Hi Alice"));
    }

    @Test
    public void theImportBringsAThreadOfMmsAlone() throws Exception
    {
        Uri thread = Uri.parse("content://mms-sms/threadID").buildUpon().appendQueryParameter("recipient", "+15550002222").build();
        mms(Long.parseLong(provider(thread.toString(), "_id", null)), "Only by MMS");

        importHistory();
        await(() -> "MMS".equals(message("channel_type", "Only by MMS")));
    }

    @Test
    public void anSmsAnotherAppWritesToTheStoreAppearsInItsChat() throws Exception
    {
        startApp(0);
        await(() -> service(SmsMmsListenerService.class) != null);
        sms(BOB, "Sent from elsewhere", 2, System.currentTimeMillis());
        await(() -> message("_id", "Sent from elsewhere") != null);
        assertNotNull(query("SELECT _id FROM threads WHERE message_channel_address LIKE '%7654321'"));
        assertEquals("SENT", message("delivery_status", "Sent from elsewhere"));
    }
}
