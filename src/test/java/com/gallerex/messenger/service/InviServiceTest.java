package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.utils.AccountRegistry;
import com.gallerex.messenger.utils.EventBus;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviServiceTest extends HostedTest
{
    public InviServiceTest()
    {
        super(InviService.class, EventsApiService.class, UpdateServerRegistrationIdIntentService.class);
    }

    private static void network(boolean connected)
    {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Test
    public void anotherUsersMessageReceiptsPresenceAndPhotoReachTheApp() throws Exception
    {
        ServerUser bob = ServerUser.register();
        ServerUser me = startApp(0);
        List<String> seen = recordUiEvents();

        MessageDescriptor mine = MessageFactory.newTextMessage(null, "Hello Bob", bob.id);
        service(InviService.class).sendMessage(mine);
        await(() -> "SENT".equals(message("delivery_status", mine.getMessageUuid())));
        String sentId = message("message_external_id", mine.getMessageUuid());

        String users = "https://messages-api.example/v3/users/" + me.id;
        bob.call("POST", users + "/messages", "{\"content\":\"Hi Ann\"}");
        bob.call("POST", users + "/messages/" + sentId + "/received", "{}");
        bob.call("POST", users + "/messages/" + sentId + "/read", "{}");
        bob.call("POST", users + "/presence", "{\"writing\":true}");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        bob.changeChatPhoto(jpeg.toByteArray());

        network(false);
        network(true);
        await(() -> "READ".equals(message("delivery_status", mine.getMessageUuid()))
                && message("_id", "Hi Ann") != null
                && query("SELECT thumbnail_uri FROM contacts WHERE invi_uuid=?", bob.id) != null);

        String thread = message("thread_id", mine.getMessageUuid());
        assertEquals(thread, message("thread_id", "Hi Ann"));
        assertEquals("Hi Ann", query("SELECT last_message_snippet FROM threads WHERE _id=?", thread));
        assertTrue(seen.toString(), seen.containsAll(List.of("Presence:TYPING", "NewMessage:Hi Ann", "DELIVERED", "READ")));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() > 0);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> IntentConsts.ACTION_CHAT_PHOTO_CHANGED.equals(i.getAction())));

        // a later sync brings only what is new
        bob.call("POST", users + "/messages", "{\"content\":\"And again\"}");
        network(false);
        network(true);
        await(() -> message("_id", "And again") != null);
        assertEquals(1, seen.stream().filter("Presence:TYPING"::equals).count());
        assertEquals("1", message("COUNT(*)", "Hi Ann"));

        EventsSyncManager.getInstance().trackAndClean("clean_reason", "108_CleanNeededAfterRegistration");
        await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
    }

    @Test
    public void theSplashOfAnUpgradedAppCleansTheEventsLeftOnTheServer() throws Exception
    {
        ServerUser me = ServerUser.register();
        ServerUser.register().call("POST", "https://messages-api.example/v3/users/" + me.id + "/messages", "{\"content\":\"old news\"}");
        startApp(me, 101900);
        network(false);
        network(true);
        await(() -> new JSONArray(me.call("GET", "https://events-api.parlo.example/v3/events", null)).length() == 0);
        assertNull(message("_id", "old news"));
    }

    @Test
    public void theNotifyCommandTellsTypingStatesApartAndDropsTheUsersOwnAndUnknownEvents() throws Exception
    {
        ServerUser me = startApp(0);
        List<String> seen = recordUiEvents();
        Context app = app();
        InviService.sendNotification(app, MessageDescriptor.MessageType.Presence, new JSONObject().put("by", "28").put("writing", false));
        InviService.sendNotification(app, MessageDescriptor.MessageType.Presence, new JSONObject().put("by", "28"));
        InviService.sendNotification(app, MessageDescriptor.MessageType.PresenceEnd, new JSONObject().put("by", "28"));
        InviService.sendNotification(app, MessageDescriptor.MessageType.NewMessage, new JSONObject().put("by", me.id).put("content", "echo"));
        InviService.sendNotify(app, new JSONObject().put("type", "NoSuchEvent").put("content", new JSONObject()));
        InviService.sendNotification(app, MessageDescriptor.MessageType.NewMessage, new JSONObject().put("by", "28").put("content", "after"));
        await(() -> seen.contains("NewMessage:after"));
        assertEquals(List.of("Presence:NOT_TYPING", "Presence:IN_CHAT", "Presence:NOT_IN_CHAT"),
                seen.stream().filter(e -> e.startsWith("Presence")).toList());
        assertNull(message("_id", "echo"));
    }

    @Test
    public void aNetworkTypeChangeFetchesAtMostOnceInFiveMinutesButARegainedNetworkAlways()
    {
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        }
        network(false);
        network(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(EventsApiService.class.getName(), EventsApiService.class.getName()), startedServices());
    }

    @Test
    public void thePushTokenTheServerCannotTakeYetIsRetriedLaterAndTheServiceHandsItToTheSessionEndpoint() throws Exception
    {
        ServerUser me = ServerUser.register();
        UpdateServerRegistrationIdIntentService.register(app(), "token-1");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(6000, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("backOff", 0));
        startApp(me, 0);
        await(() -> "token-1".equals(pushTokenOnTheServer(me.id)) && "token-1".equals(Settings.registeredPushToken.get()));
    }

    /** What the replacement server keeps as the user's push token. */
    private static Object pushTokenOnTheServer(String userId) throws Exception
    {
        return field(((Map<?, ?>) field(field(server.ReplacementServer.class, "backend"), "users")).get(userId), "pushToken");
    }

    @Test
    public void bootStartsTheServicesAndTheNetworkMovesTheBannerAndSyncs() throws Exception
    {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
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
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(IntentConsts.eventsApiSyncAction, sync.getAction());
    }

    @Test
    public void aDestroyedServiceIsLeftByTheNetworkTheAccountAndTheBus() throws Exception
    {
        startApp(0);
        InviService destroyed = service(InviService.class);
        stopServices();
        startedServices();
        Settings.addressBookUploaded.set(false);
        network(false);
        network(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(startedServices().contains(SyncContactsService.class.getName()));
        assertFalse(((List<?>) field(AccountRegistry.getInstance(), "listeners")).contains(destroyed));
        assertTrue(((List<?>) field(EventBus.getInstance(), "subscribers")).stream().noneMatch(BusListener.class::isInstance));
    }

    private static List<String> startedServices()
    {
        List<String> names = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null)
        {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }
}
