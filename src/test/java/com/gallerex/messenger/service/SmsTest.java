package com.gallerex.messenger.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.receivers.MmsReceiver;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.media.ContentType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsTest
{
    private static final String BOB = "+15557654321";

    private final Host host = new Host(InviService.class, ListenSmsService.class, SmsMmsListenerService.class, SmsImportService.class);

    @BeforeClass
    public static void startServer() throws Exception
    {
        server.ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.ReplacementServer.stop();
    }

    private ContentProviderController<device.TelephonyProvider> deviceStore;

    @Before
    public void installTheDeviceStore()
    {
        deviceStore = Robolectric.buildContentProvider(device.TelephonyProvider.class).create("sms;mms;mms-sms");
    }

    @After
    public void stopServices()
    {
        host.stop();
        deviceStore.shutdown();
    }

    private static ContentResolver store()
    {
        return InviApplication.getInstance().getContentResolver();
    }

    /** A column of the device store's first row for the query. */
    private static String provider(String uri, String column, String selection)
    {
        try (Cursor c = store().query(Uri.parse(uri), new String[] {column}, selection, null, null))
        {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

    /** Starts the app and sends an SMS to Bob's number, not an app user's, until it reaches the radio. */
    private MessageDescriptor sendSms(String text) throws Exception
    {
        host.startApp(0);
        radio.clearLastSentTextMessageParams();
        MessageDescriptor sms = MessageFactory.newTextMessage(null, text, BOB);
        sms.setType(MessageDescriptor.MessageType.NewMessage);
        sms.setChannelType(MessageDescriptor.ChannelType.SMS);
        host.service(InviService.class).sendMessage(sms);
        host.await(() -> radio.getLastSentTextMessageParams() != null);
        return sms;
    }

    @Test
    public void anSmsToANonAppNumberGoesThroughSmsManagerAndFollowsItsSentAndDeliveredState() throws Exception
    {
        ServerUser.register("+15550201001", "Ann", "Lee").signIn();
        MessageDescriptor sms = sendSms("See you at 8");
        assertEquals("See you at 8", radio.getLastSentTextMessageParams().getText());
        assertEquals(BOB, radio.getLastSentTextMessageParams().getDestinationAddress());

        String status = "SELECT delivery_status FROM messages WHERE message_uuid=?";
        radio.getLastSentTextMessageParams().getSentIntent().send(InviApplication.getInstance(), Activity.RESULT_OK, null);
        host.await(() -> "SENT".equals(Host.query(status, sms.getMessageUuid()))
                && "2".equals(provider("content://sms", "type", "body='See you at 8'")));
        radio.getLastSentTextMessageParams().getDeliveryIntent().send(InviApplication.getInstance(), Activity.RESULT_OK,
                new Intent().putExtra("pdu", Pdus.statusReport(BOB, 0)).putExtra("format", "3gpp"));
        host.await(() -> "DELIVERED".equals(Host.query(status, sms.getMessageUuid()))
                && "0".equals(provider("content://sms", "status", "body='See you at 8'")));
        assertEquals("1", Host.query("SELECT COUNT(*) FROM messages WHERE searchable_content LIKE '%See you at 8%'"));
    }

    @Test
    public void anSmsTheRadioCannotSendIsMarkedFailedInTheAppAndInTheStore() throws Exception
    {
        ServerUser.register("+15550205001", "Ann", "Lee").signIn();
        MessageDescriptor sms = sendSms("No signal here");
        radio.getLastSentTextMessageParams().getSentIntent().send(InviApplication.getInstance(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        host.await(() -> "SEND_FAILED".equals(Host.query("SELECT delivery_status FROM messages WHERE message_uuid=?", sms.getMessageUuid()))
                && "5".equals(provider("content://sms", "type", "body='No signal here'")));
        assertEquals(String.valueOf(SmsManager.RESULT_ERROR_NO_SERVICE), provider("content://sms", "error_code", "body='No signal here'"));
    }

    @Test
    public void aPictureToANonAppNumberGoesAsAnMmsAndIsSent() throws Exception
    {
        ServerUser.register("+15550206001", "Ann", "Lee").signIn();
        host.startApp(0);
        File picture = new File(InviApplication.getInstance().getCacheDir(), "picture.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        MessageDescriptor mms = MessageFactory.newPictureMessage(picture.getPath(), null, null, BOB, ContentType.IMAGE_JPEG);
        mms.setType(MessageDescriptor.MessageType.NewMessage);
        mms.setChannelType(MessageDescriptor.ChannelType.SMS);
        radio.clearLastSentMultimediaMessageParams();
        host.service(InviService.class).sendMessage(mms);
        host.await(() -> radio.getLastSentMultimediaMessageParams() != null);
        radio.getLastSentMultimediaMessageParams().getSentIntent().send(InviApplication.getInstance(), Activity.RESULT_OK, null);
        host.await(() -> "SENT".equals(Host.query("SELECT delivery_status FROM messages WHERE message_uuid=?", mms.getMessageUuid()))
                && "MMS".equals(Host.query("SELECT channel_type FROM messages WHERE message_uuid=?", mms.getMessageUuid())));
    }

    @Test
    public void aReceivedMmsIsDownloadedStoredAndBroughtIntoItsChat() throws Exception
    {
        ServerUser.register("+15550207001", "Ann", "Lee").signIn();
        host.startApp(0);
        host.await(() -> host.service(SmsMmsListenerService.class) != null);
        // the host's part: Robolectric matches manifest receivers by action only, not by MIME type
        new MmsReceiver().onReceive(InviApplication.getInstance(), new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").putExtra("data", Pdus.mmsNotification(BOB, "http://mmsc.example/m1")));
        host.await(() -> radio.getLastDownloadedMultimediaMessageParams() != null);
        assertEquals("http://mmsc.example/m1", radio.getLastDownloadedMultimediaMessageParams().getLocationUrl());
        Uri download = radio.getLastDownloadedMultimediaMessageParams().getContentUri();
        try (OutputStream carrier = new FileOutputStream(new File(InviApplication.getInstance().getCacheDir(), download.getLastPathSegment())))
        {
            carrier.write(Pdus.mmsRetrieved(BOB, "Look at this"));
        }
        radio.getLastDownloadedMultimediaMessageParams().getDownloadedIntent().send(InviApplication.getInstance(), Activity.RESULT_OK, null);
        host.await(() -> Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%Look at this%'") != null);
        assertEquals("1", provider("content://mms/inbox", "COUNT(*)", null));
        assertEquals(Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Look at this%'"),
                Host.query("SELECT thread_id FROM messages WHERE mime_type LIKE 'image%'"));
    }

    private static Intent incomingSms(String action, String from, String text)
    {
        return new Intent(action).putExtra("pdus", new Object[] {Pdus.deliver(from, text)}).putExtra("format", "3gpp");
    }

    @Test
    public void aReceivedSmsIsStoredInItsThreadShownAndNotifiedAndAsDefaultAppWrittenToTheStore() throws Exception
    {
        ServerUser.register("+15550202001", "Ann", "Lee").signIn();
        host.startApp(0);
        InviApplication.getInstance().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, BOB, "Running late"));
        host.await(() -> Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%Running late%'") != null);
        String thread = Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Running late%'");
        assertEquals("Running late", Host.query("SELECT last_message_snippet FROM threads WHERE _id=?", thread));
        NotificationManager notifications = (NotificationManager) InviApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(notifications).size() == 1);

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(InviApplication.getInstance().getPackageName());
        InviApplication.getInstance().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, BOB, "Got a table"));
        InviApplication.getInstance().sendBroadcast(incomingSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, BOB, "Got a table"));
        host.await(() -> "1".equals(provider("content://sms/inbox", "COUNT(*)", "body='Got a table'"))
                && thread.equals(Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Got a table%'")));
        assertEquals("1", Host.query("SELECT COUNT(*) FROM messages WHERE searchable_content LIKE '%Got a table%'"));
        assertEquals(provider("content://sms/inbox", "_id", "body='Got a table'"),
                Host.query("SELECT message_external_id FROM messages WHERE searchable_content LIKE '%Got a table%'"));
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
        ServerUser.register("+15550203001", "Ann", "Lee").signIn();
        sms("+15550001111", "Hello from Alice", 1, 1700000000000L);
        sms("+15550001111", "Hi Alice", 2, 1700000060000L);
        long bobs = sms(BOB, "Bob here", 1, 1700000120000L);
        ContentValues mms = new ContentValues();
        mms.put("thread_id", bobs);
        mms.put("date", 1700000180L);
        mms.put("m_type", 132);
        Uri row = store().insert(Uri.parse("content://mms/inbox"), mms);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", "Photo caption");
        store().insert(Uri.withAppendedPath(row, "part"), part);

        host.startApp(0);
        SmsImportService.startImport();
        host.run();
        Robolectric.buildActivity(MainNavigationActivity.class, new Intent(InviApplication.getInstance(), MainNavigationActivity.class)
                .putExtra(IntentConsts.extraFromRegistration, true)).setup();
        host.await(() -> "4".equals(Host.query("SELECT COUNT(*) FROM messages WHERE channel_type IN ('SMS', 'MMS')")));
        assertEquals("2", Host.query("SELECT COUNT(DISTINCT thread_id) FROM messages WHERE channel_type IN ('SMS', 'MMS')"));
        assertEquals(Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Bob here%'"),
                Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Photo caption%'"));
        assertTrue(Host.query("SELECT last_message_snippet FROM threads WHERE _id = "
                + "(SELECT thread_id FROM messages WHERE searchable_content LIKE '%Hello from Alice%')").endsWith("Hi Alice"));
    }

    @Test
    public void anSmsAnotherAppWritesToTheStoreAppearsInItsChat() throws Exception
    {
        ServerUser.register("+15550204001", "Ann", "Lee").signIn();
        host.startApp(0);
        host.await(() -> host.service(SmsMmsListenerService.class) != null);
        sms(BOB, "Sent from elsewhere", 2, System.currentTimeMillis());
        host.await(() -> Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%Sent from elsewhere%'") != null);
        assertNotNull(Host.query("SELECT _id FROM threads WHERE message_channel_address LIKE '%7654321'"));
        assertEquals("SENT", Host.query("SELECT delivery_status FROM messages WHERE searchable_content LIKE '%Sent from elsewhere%'"));
    }
}
