package com.gallerex.messenger.control.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.activities.SettingsActivity;
import com.gallerex.messenger.appwidget.InboxWidgetProvider;
import com.gallerex.messenger.appwidget.InboxWidgetService;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.TwoUsers;
import com.gallerex.messenger.chat.model.AbsChatItemModel;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.gallerex.messenger.chat.TwoUsers.app;
import static com.gallerex.messenger.chat.TwoUsers.await;
import static com.gallerex.messenger.chat.TwoUsers.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest
{
    private static TwoUsers.User alice;
    private static TwoUsers.User bob;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server.ReplacementServer.start();
    }

    @After
    public void tearDown()
    {
        TwoUsers.tearDown();
    }

    @AfterClass
    public static void stopServer()
    {
        server.ReplacementServer.stop();
    }

    /** Alice's app running, with Bob as a contact and no screen open. */
    @Before
    public void signIn() throws Exception
    {
        server.ReplacementServer.reset();
        alice = TwoUsers.register("+15550001001", "Alice");
        bob = TwoUsers.register("+15550001002", "Bob");
        TwoUsers.signIn(alice);
        TwoUsers.addContact(bob);
        InviService.launch(app());
        TwoUsers.runServices();
    }

    /** A message from Bob that reaches Alice's app through the events. */
    private static void bobSays(String text) throws Exception
    {
        bob.call("POST", "https://messages-api.example/v3/users/" + alice.id + "/messages", new JSONObject().put("content", text).toString());
        TwoUsers.syncEvents();
    }

    private static NotificationManager notifications()
    {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The app's status-bar notification (there is one at most), or null. */
    private static Notification notification()
    {
        return shadowOf(notifications()).getNotification("NotificationUtils", 1);
    }

    private static String text(Notification notification, String extra)
    {
        CharSequence text = notification == null ? null : notification.extras.getCharSequence(extra);
        return text == null ? null : text.toString();
    }

    /**
     * Starts the main screen with an intent and waits for the chat it opens to show its last
     * message (a text row takes in the texts that follow it within two minutes).
     */
    private static ActivityController<MainNavigationActivity> assertOpensTheChat(Intent intent, String lastText)
    {
        assertEquals(MainNavigationActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainNavigationActivity> screen = TwoUsers.keep(Robolectric.buildActivity(MainNavigationActivity.class, intent).setup());
        MainNavigationActivity main = screen.get();
        await("the chat opened", () -> {
            ChatActivity chat = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
            ListView list = chat == null || chat.getView() == null ? null : chat.getView().findViewById(R.id.chat_list);
            return list != null && list.getCount() > 0
                    && ((AbsChatItemModel) list.getItemAtPosition(list.getCount() - 1)).getMessage()
                            .getSpannableText(false).toString().endsWith(lastText);
        });
        assertEquals("Bob", main.getTitle().toString());
        return screen;
    }

    @Test
    public void aMessageToAClosedChatIsNotifiedOpensItAndIsClearedByDismissing() throws Exception
    {
        bobSays("Hi Alice");
        await("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification first = notification();
        assertEquals("Bob", text(first, Notification.EXTRA_TITLE));
        assertEquals("Hi Alice", text(first, Notification.EXTRA_TEXT));
        assertNotNull(first.sound);

        first.deleteIntent.send();
        await("the messages dismissed", () -> inBackground(() -> InviDatabaseHelper.getInstance().loadMessages(-1,
                new MessageDeliveryStatus[] {MessageDeliveryStatus.RECEIVED}, 0, 10, 0).isEmpty()));
        bobSays("Still there?");
        await("the next notification, of this message alone", () -> "Still there?".equals(text(notification(), Notification.EXTRA_TEXT)));
        Notification next = notification();

        ActivityController<MainNavigationActivity> screen = assertOpensTheChat(shadowOf(next.contentIntent).getSavedIntent(), "Still there?");

        // Read in the chat, the messages are not notified again with the next one.
        await("the read receipt", () -> inBackground(() -> InviDatabaseHelper.getInstance().loadMessages(-1,
                new MessageDeliveryStatus[] {MessageDeliveryStatus.RECEIVED}, 0, 10, 0).isEmpty()));
        screen.pause().stop();
        bobSays("Bye");
        await("the last notification, of this message alone", () -> "Bye".equals(text(notification(), Notification.EXTRA_TEXT)));
    }

    @Test
    public void aMessageTypedAsPlainTextIsNotifiedWithItsText() throws Exception
    {
        bob.call("POST", "https://messages-api.example/v3/users/" + alice.id + "/messages",
                new JSONObject().put("content", "Typed text").put("type", "text/plain").toString());
        TwoUsers.syncEvents();
        await("the notification", () -> "Typed text".equals(text(notification(), Notification.EXTRA_TEXT)));
    }

    @Test
    public void anotherAppsBroadcastOfAMessageIsNotNotified() throws Exception
    {
        bobSays("Hi Alice");
        await("the notification", () -> "Hi Alice".equals(text(notification(), Notification.EXTRA_TEXT)));
        MessageDescriptor forged = MessageFactory.newTextMessage(bob.id, "Forged", bob.id);
        forged.setType(MessageDescriptor.MessageType.NewMessage);
        forged.setThreadId(inBackground(() -> InviDatabaseHelper.getInstance().loadMessages(-1,
                new MessageDeliveryStatus[] {MessageDeliveryStatus.RECEIVED}, 0, 10, 0).get(0).getThreadId()));
        app().sendBroadcast(new Intent(IntentConsts.createIncomingNotificationAction).putExtra(IntentConsts.message, forged));
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch shown = new CountDownLatch(1);
        EventBus.getInstance().post((Runnable) shown::countDown);
        assertTrue(shown.await(10, TimeUnit.SECONDS));
        assertEquals("Hi Alice", text(notification(), Notification.EXTRA_TEXT));
    }

    @Test
    public void thePopupShowsTheMessageRepliesCallsAndOpens() throws Exception
    {
        // "Always", chosen on the Settings screen, which then shows it
        Spinner choice = TwoUsers.keep(Robolectric.buildActivity(SettingsActivity.class).setup()).get().findViewById(R.id.spinner_popup);
        assertEquals("Never", choice.getSelectedItem());
        choice.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        choice = TwoUsers.keep(Robolectric.buildActivity(SettingsActivity.class).setup()).get().findViewById(R.id.spinner_popup);
        assertEquals("Always", choice.getSelectedItem());
        // The main screen exists behind the popup: its receiver dials for the popup's call button
        // (without it, the call button does nothing).
        MainNavigationActivity main = TwoUsers.keep(Robolectric.buildActivity(MainNavigationActivity.class).create()).get();

        bobSays("Hi Alice");
        await("the popup", () -> {
            NotificationPopupService popup = TwoUsers.service(NotificationPopupService.class);
            return popup != null && popup.user != null && popup.senderName.getWindowToken() != null;
        });
        NotificationPopupService popup = TwoUsers.service(NotificationPopupService.class);
        assertEquals("Bob", popup.senderName.getText().toString());
        assertEquals("Hi Alice", ((AbsChatItemModel) popup.chatList.getAdapter().getItem(0)).getMessage().getText());
        TwoUsers.shot(popup.senderName.getRootView(), "popup");

        popup.userInput.setText("On my way");
        popup.replyButton.performClick();
        await("the popup closed", () -> popup.senderName.getWindowToken() == null);
        await("the reply at Bob's", () -> "On my way".equals(bob.lastEvent("NewMessage").optString("content")));

        bobSays("Call me");
        await("the popup again", () -> popup.senderName.getWindowToken() != null && popup.user != null);
        popup.callButton.performClick();
        await("the dial", () -> {
            Intent dial = shadowOf(main).peekNextStartedActivity();
            return dial != null && Intent.ACTION_DIAL.equals(dial.getAction());
        });
        assertEquals("tel:" + bob.phone, shadowOf(main).getNextStartedActivity().getDataString());

        bobSays("Open it");
        await("the popup again", () -> popup.senderName.getWindowToken() != null && popup.user != null);
        popup.openButton.performClick();
        assertOpensTheChat(shadowOf(app()).getNextStartedActivity(), "Open it");
    }

    @Test
    public void anInAppNotificationShowsOnTheInboxAndIsSwipedAway() throws Exception
    {
        MainNavigationActivity main = TwoUsers.keep(Robolectric.buildActivity(MainNavigationActivity.class).setup()).get();
        bobSays("Hi Alice");
        await("the in-app notification", () -> main.findViewById(R.id.in_app_notification_title) != null);
        assertEquals("Bob", ((TextView) main.findViewById(R.id.in_app_notification_title)).getText().toString());
        assertEquals("Hi Alice", ((TextView) main.findViewById(R.id.in_app_notification_text)).getText().toString());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        TwoUsers.shot(main.getWindow().getDecorView(), "in-app-notification");

        View banner = (View) main.findViewById(R.id.in_app_notification_icon).getParent();
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 250, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 10, 0));
        assertEquals(null, main.findViewById(R.id.in_app_notification_title));
        // Swiped away, it waits in the status bar.
        await("the notification", () -> "Hi Alice".equals(text(notification(), Notification.EXTRA_TEXT)));
    }

    @Test
    public void theWidgetListsTheLatestChats() throws Exception
    {
        TwoUsers.User carol = TwoUsers.register("+15550001003", "Carol");
        TwoUsers.addContact(carol);
        bobSays("Hi Alice");
        await("Bob's chat", () -> inBackground(() -> InviDatabaseHelper.getInstance().countThreads()) == 1);
        carol.call("POST", "https://messages-api.example/v3/users/" + alice.id + "/messages", "{\"content\":\"Lunch?\"}");
        TwoUsers.syncEvents();
        await("Carol's chat", () -> inBackground(() -> InviDatabaseHelper.getInstance().countThreads()) == 2);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        int widget = shadowOf(widgets).createWidget(InboxWidgetProvider.class, R.layout.inbox_widget);
        assertEquals("Messenger", ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.inbox_widget_header)).getText().toString());

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(InboxWidgetService.class).create().get()
                .onGetViewFactory(new Intent(app(), InboxWidgetService.class));
        rows.onCreate();
        inBackground(() -> {
            rows.onDataSetChanged();
            return null;
        });
        assertEquals(2, rows.getCount());
        String[][] expected = {{"Carol", "Lunch?"}, {"Bob", "Hi Alice"}};
        for (int i = 0; i < 2; i++)
        {
            View row = rows.getViewAt(i).apply(app(), new FrameLayout(app()));
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.inbox_widget_title)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.inbox_widget_snippet)).getText().toString());
        }
    }
}
