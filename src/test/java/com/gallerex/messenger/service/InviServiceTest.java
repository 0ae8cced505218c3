package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;

import com.gallerex.messenger.utils.AccountRegistry;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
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
        host.startApp(0);
        List<String> seen = Host.recordUiEvents();

        MessageDescriptor mine = MessageFactory.newTextMessage(null, "Hello Bob", bob.id);
        host.service(InviService.class).sendMessage(mine);
        host.await(() -> "SENT".equals(Host.query("SELECT delivery_status FROM messages WHERE message_uuid=?", mine.getMessageUuid())));
        String sentId = Host.query("SELECT message_external_id FROM messages WHERE message_uuid=?", mine.getMessageUuid());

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
        host.await(() -> "READ".equals(Host.query("SELECT delivery_status FROM messages WHERE message_uuid=?", mine.getMessageUuid()))
                && Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%Hi Ann%'") != null
                && Host.query("SELECT thumbnail_uri FROM contacts WHERE invi_uuid=?", bob.id) != null);

        String thread = Host.query("SELECT thread_id FROM messages WHERE message_uuid=?", mine.getMessageUuid());
        assertEquals(thread, Host.query("SELECT thread_id FROM messages WHERE searchable_content LIKE '%Hi Ann%'"));
        assertEquals("Hi Ann", Host.query("SELECT last_message_snippet FROM threads WHERE _id=?", thread));
        assertTrue(seen.toString(), seen.containsAll(List.of("Presence:TYPING", "NewMessage:Hi Ann", "DELIVERED", "READ")));
        NotificationManager notifications = (NotificationManager) InviApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(notifications).size() > 0);
        assertTrue(shadowOf(InviApplication.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> IntentConsts.ACTION_CHAT_PHOTO_CHANGED.equals(i.getAction())));

        // a later sync brings only what is new
        bob.call("POST", users + "/messages", "{\"content\":\"And again\"}");
        network(false);
        network(true);
        host.await(() -> Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%And again%'") != null);
        assertEquals(1, seen.stream().filter("Presence:TYPING"::equals).count());
        assertEquals("1", Host.query("SELECT COUNT(*) FROM messages WHERE searchable_content LIKE '%Hi Ann%'"));

        EventsSyncManager.getInstance().trackAndClean("clean_reason", "108_CleanNeededAfterRegistration");
        host.await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
    }

    @Test
    public void theSplashOfAnUpgradedAppCleansTheEventsLeftOnTheServer() throws Exception
    {
        ServerUser me = ServerUser.register("+15550102001", "Ann", "Lee").signIn();
        ServerUser bob = ServerUser.register("+15550102002", "Bob", "Ray");
        bob.call("POST", "https://messages-api.example/v3/users/" + me.id + "/messages", "{\"content\":\"old news\"}");
        host.startApp(101900);
        network(false);
        network(true);
        host.await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
        assertNull(Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%old news%'"));
    }

    @Test
    public void theServiceHandsThePushTokenToTheSessionEndpoint() throws Exception
    {
        ServerUser me = ServerUser.register("+15550103001", "Ann", "Lee").signIn();
        host.startApp(0);
        String token = InstanceID.getInstance(InviApplication.getInstance()).getToken("YOUR_GCM_SENDER_ID", "GCM");
        host.await(() -> token.equals(pushTokenOnTheServer(me.id)) && token.equals(Settings.registeredPushToken.get()));
    }

    @Test
    public void theNotifyCommandTellsTypingStatesApartAndDropsTheUsersOwnAndUnknownEvents() throws Exception
    {
        ServerUser me = ServerUser.register("+15550105001", "Ann", "Lee").signIn();
        host.startApp(0);
        List<String> seen = Host.recordUiEvents();
        Context app = InviApplication.getInstance();
        InviService.sendNotification(app, MessageDescriptor.MessageType.Presence, new JSONObject().put("by", "28").put("writing", false));
        InviService.sendNotification(app, MessageDescriptor.MessageType.Presence, new JSONObject().put("by", "28"));
        InviService.sendNotification(app, MessageDescriptor.MessageType.PresenceEnd, new JSONObject().put("by", "28"));
        InviService.sendNotification(app, MessageDescriptor.MessageType.NewMessage, new JSONObject().put("by", me.id).put("content", "echo"));
        InviService.sendNotify(app, new JSONObject().put("type", "NoSuchEvent").put("content", new JSONObject()));
        InviService.sendNotification(app, MessageDescriptor.MessageType.NewMessage, new JSONObject().put("by", "28").put("content", "after"));
        host.await(() -> seen.contains("NewMessage:after"));
        assertEquals(List.of("Presence:NOT_TYPING", "Presence:IN_CHAT", "Presence:NOT_IN_CHAT"),
                seen.stream().filter(e -> e.startsWith("Presence")).toList());
        assertNull(Host.query("SELECT _id FROM messages WHERE searchable_content LIKE '%echo%'"));
    }

    @Test
    public void aNetworkTypeChangeFetchesAtMostOnceInFiveMinutesButARegainedNetworkAlways()
    {
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            InviApplication.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        }
        network(false);
        network(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(EventsApiService.class.getName(), EventsApiService.class.getName()), startedServices());
    }

    @Test
    public void aPushTokenTheServerCannotTakeYetIsSentAgainLaterWithADoubledDelay() throws Exception
    {
        ServerUser me = ServerUser.register("+15550106001", "Ann", "Lee");
        UpdateServerRegistrationIdIntentService.register(InviApplication.getInstance(), "token-1");
        AlarmManager alarms = (AlarmManager) InviApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        host.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(6000, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("backOff", 0));
        me.signIn();
        AccountRegistry.getInstance();
        host.await(() -> "token-1".equals(pushTokenOnTheServer(me.id)));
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
