package com.gallerex.messenger.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.InviSplashActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviServiceTest
{
    private final Host host = new Host(InviService.class, EventsApiService.class, UpdateServerRegistrationIdIntentService.class);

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

    @After
    public void stopServices()
    {
        host.stop();
    }

    /**
     * Starts the app as a registered user does: the splash, then the service it starts. The app ran
     * before with the given version (the installed one when 0).
     */
    private void startApp(int storedVersion) throws Exception
    {
        Settings.appVersion.set(storedVersion != 0 ? storedVersion : InviApplication.getVersionCode(InviApplication.getInstance()));
        Settings.firstLaunchCompleted.set(true);
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        host.await(() -> AppModel.token != null && host.service(InviService.class) != null);
    }

    private static String query(String sql, String... args)
    {
        try (Cursor c = InviDatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args))
        {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void network(boolean connected)
    {
        InviApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Test
    public void anotherUsersMessageReceiptsPresenceAndPhotoReachTheApp() throws Exception
    {
        ServerUser me = ServerUser.register("+15550101001", "Ann", "Lee").signIn();
        ServerUser bob = ServerUser.register("+15550101002", "Bob", "Ray");
        startApp(0);
        List<Intent> uiEvents = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                uiEvents.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(IntentConsts.ACTION_MESSAGE_RECEIVED);
        filter.addAction(IntentConsts.ACTION_DELIVERY_STATUS);
        LocalBroadcastManager.getInstance(InviApplication.getInstance()).registerReceiver(recorder, filter);

        MessageDescriptor mine = MessageFactory.newTextMessage(null, "Hello Bob", bob.id);
        host.service(InviService.class).sendMessage(mine);
        host.await(() -> "SENT".equals(query("SELECT delivery_status FROM messages WHERE message_uuid=?", mine.getMessageUuid())));
        String sentId = query("SELECT message_external_id FROM messages WHERE message_uuid=?", mine.getMessageUuid());

        String users = "https://messages-api.example/v3/users/" + me.id;
        bob.call("POST", users + "/messages", "{\"content\":\"Hi Ann\"}");
        bob.call("POST", users + "/messages/" + sentId + "/received", "{}");
        bob.call("POST", users + "/messages/" + sentId + "/read", "{}");
        bob.call("POST", users + "/presence", "{\"writing\":true}");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        bob.changeChatPhoto(jpeg.toByteArray());

        network(false);
        network(true);
        host.await(() -> "READ".equals(query("SELECT delivery_status FROM messages WHERE message_uuid=?", mine.getMessageUuid()))
                && query("SELECT _id FROM messages WHERE searchable_content LIKE '%Hi Ann%'") != null
                && query("SELECT thumbnail_uri FROM contacts WHERE invi_uuid=?", bob.id) != null);

        String thread = query("SELECT thread_id FROM messages WHERE message_uuid=?", mine.getMessageUuid());
        assertEquals(thread, query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Hi Ann%'"));
        assertEquals("Hi Ann", query("SELECT last_message_snippet FROM threads WHERE _id=?", thread));
        List<String> seen = new ArrayList<>();
        for (Intent event : uiEvents)
        {
            MessageDescriptor message = event.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
            seen.add(message == null ? event.getStringExtra(IntentConsts.EXTRA_DELIVERY_STATUS)
                    : message.getType() == MessageDescriptor.MessageType.Presence
                    ? "Presence:" + ((PresenceMessage) message.getAbstractMessage()).getStatus() : message.getType() + ":" + message.getText());
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("Presence:TYPING", "NewMessage:Hi Ann", "DELIVERED", "READ")));
        NotificationManager notifications = (NotificationManager) InviApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(notifications).size() > 0);
        assertTrue(shadowOf(InviApplication.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> IntentConsts.ACTION_CHAT_PHOTO_CHANGED.equals(i.getAction())));

        EventsSyncManager.getInstance().trackAndClean("clean_reason", "108_CleanNeededAfterRegistration");
        host.await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
    }

    @Test
    public void theSplashOfAnUpgradedAppCleansTheEventsLeftOnTheServer() throws Exception
    {
        ServerUser me = ServerUser.register("+15550102001", "Ann", "Lee").signIn();
        ServerUser bob = ServerUser.register("+15550102002", "Bob", "Ray");
        bob.call("POST", "https://messages-api.example/v3/users/" + me.id + "/messages", "{\"content\":\"old news\"}");
        startApp(101900);
        network(false);
        network(true);
        host.await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
        assertNull(query("SELECT _id FROM messages WHERE searchable_content LIKE '%old news%'"));
    }

    @Test
    public void theServiceHandsThePushTokenToTheSessionEndpoint() throws Exception
    {
        ServerUser me = ServerUser.register("+15550103001", "Ann", "Lee").signIn();
        startApp(0);
        String token = InstanceID.getInstance(InviApplication.getInstance()).getToken("YOUR_GCM_SENDER_ID", "GCM");
        host.await(() -> token.equals(pushTokenOnTheServer(me.id)) && token.equals(Settings.registeredPushToken.get()));
    }

    /** What the replacement server keeps as the user's push token. */
    private static String pushTokenOnTheServer(String userId) throws Exception
    {
        Field backend = server.ReplacementServer.class.getDeclaredField("backend");
        backend.setAccessible(true);
        Field users = backend.getType().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(backend.get(null))).get(userId);
        Field pushToken = user.getClass().getDeclaredField("pushToken");
        pushToken.setAccessible(true);
        return (String) pushToken.get(user);
    }

    @Test
    public void bootStartsTheServicesAndTheNetworkMovesTheBannerAndSyncs() throws Exception
    {
        ServerUser.register("+15550104001", "Ann", "Lee").signIn();
        InviApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(InviService.class.getName(), ListenSmsService.class.getName(), EventsApiService.class.getName()),
                startedServices());

        View banner = Robolectric.buildActivity(MainNavigationActivity.class).setup().get().findViewById(R.id.connectivity_banner);
        startedServices();
        network(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        network(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        Intent sync = shadowOf(InviApplication.getInstance()).getNextStartedService();
        assertEquals(IntentConsts.eventsApiSyncAction, sync.getAction());
    }

    private static List<String> startedServices()
    {
        List<String> names = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(InviApplication.getInstance()).getNextStartedService()) != null)
        {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }
}
