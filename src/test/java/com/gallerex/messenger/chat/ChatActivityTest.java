package com.gallerex.messenger.chat;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.messages.MessagePageLoader;
import com.gallerex.messenger.chat.model.ChatAdapter;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.emoji.EmojiSpan;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.DisplayUtils;
import com.gallerex.messenger.utils.paging.PagingState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static com.gallerex.messenger.chat.TwoUsers.await;
import static com.gallerex.messenger.chat.TwoUsers.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest
{
    private static TwoUsers.User alice;
    private static TwoUsers.User bob;

    private MainNavigationActivity main;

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

    /** Alice's app with Bob as a contact and 60 older messages of their chat, on the inbox. */
    @Before
    public void openInbox() throws Exception
    {
        server.ReplacementServer.reset();
        alice = TwoUsers.register("+15550001001", "Alice");
        bob = TwoUsers.register("+15550001002", "Bob");
        TwoUsers.signIn(alice);
        TwoUsers.addContact(bob);
        inBackground(() -> {
            for (int i = 1; i <= 60; i++)
            {
                MessageDescriptor old = MessageFactory.newTextMessage(i % 2 == 0 ? null : bob.id, "old " + i, bob.id);
                old.setType(MessageType.NewMessage);
                old.setChannelType(ChannelType.INVI);
                old.setCreationTime(1_600_000_000_000L + i * 60_000L);
                old.forceSetDeliveryStatus(MessageDeliveryStatus.READ);
                InviDatabaseHelper.getInstance().saveMessage(old, false);
            }
            return null;
        });
        InviService.launch(TwoUsers.app());
        main = TwoUsers.keep(Robolectric.buildActivity(MainNavigationActivity.class).setup()).get();
        ListView inbox = main.findViewById(R.id.inbox_list);
        await("the inbox row", () -> inbox.getCount() > 0);
    }

    /** Clicks the inbox row and waits for the chat's first page. */
    private ChatActivity openChat()
    {
        ListView inbox = main.findViewById(R.id.inbox_list);
        inbox.performItemClick(inbox.getChildAt(0), 0, inbox.getItemIdAtPosition(0));
        ChatActivity[] chat = new ChatActivity[1];
        await("the chat's history", () -> {
            chat[0] = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
            return chat[0] != null && chat[0].thread != null && list(chat[0]).getCount() > 0;
        });
        return chat[0];
    }

    private static ListView list(ChatActivity chat)
    {
        return chat.getView().findViewById(R.id.chat_list);
    }

    /** The message of the chat's last row. */
    private static MessageDescriptor last(ChatActivity chat)
    {
        ListView list = list(chat);
        return ((com.gallerex.messenger.chat.model.AbsChatItemModel) list.getItemAtPosition(list.getCount() - 1)).getMessage();
    }

    @Test
    public void sendsATextWithAnEmojiAndItsStateFollowsTheReceipts() throws Exception
    {
        ChatActivity chat = openChat();
        chat.messageInput.setText("Hello ");
        chat.messageInput.setSelection(6);
        chat.getView().findViewById(R.id.emoji_button).performClick();
        View picker = shadowOf(TwoUsers.app()).getLatestPopupWindow().getContentView();
        await("the emoji picker's page", () -> picker.findViewWithTag(0x1f600) != null);
        picker.findViewWithTag(0x1f600).performClick();
        assertEquals("Hello \uD83D\uDE00", chat.messageInput.getText().toString());
        assertEquals(1, chat.messageInput.getText().getSpans(0, 8, EmojiSpan.class).length);
        chat.getView().findViewById(R.id.send_button).performClick();

        MessageDescriptor sent = last(chat);
        assertEquals("Hello \uD83D\uDE00", sent.getText());
        assertEquals(1, ((Spanned) sent.getSpannableText(false)).getSpans(0, 8, EmojiSpan.class).length);
        await("the sent state", () -> last(chat).getDeliveryStatus() == MessageDeliveryStatus.SENT);
        TwoUsers.shot(main.getWindow().getDecorView(), "chat-sent");
        JSONObject got = bob.lastEvent("NewMessage");
        assertEquals("Hello \uD83D\uDE00", got.getString("content"));
        assertEquals(alice.id, got.getString("by"));

        String receipts = "https://messages-api.example/v3/users/" + alice.id + "/messages/" + got.getLong("id");
        bob.call("POST", receipts + "/received", "{}");
        TwoUsers.syncEvents();
        await("the delivered state", () -> last(chat).getDeliveryStatus() == MessageDeliveryStatus.DELIVERED);
        bob.call("POST", receipts + "/read", "{}");
        TwoUsers.syncEvents();
        await("the read state", () -> last(chat).getDeliveryStatus() == MessageDeliveryStatus.READ);
        TwoUsers.shot(main.getWindow().getDecorView(), "chat-read");
    }

    @Test
    public void showsTheOlderPageOnScrollingBack()
    {
        ChatActivity chat = openChat();
        ListView list = list(chat);
        int firstPage = list.getCount();
        assertEquals("old 60", last(chat).getText());
        list.setSelection(0);
        await("the older page", () -> list.getCount() > firstPage);
        assertEquals("old 1", firstMessage(list).getText());
    }

    @Test
    public void aLoaderServingAFullPendingPageGoesOnWithTheOlderMessages()
    {
        ChatActivity chat = openChat();
        List<MessageDescriptor> newest = inBackground(() -> InviDatabaseHelper.getInstance().loadMessages(chat.thread.getId(), null, 0, 50, 0));
        MessagePageLoader loader = new MessagePageLoader(chat, chat.thread, newest);
        PagingState state = new PagingState();
        assertEquals(50, inBackground(() -> loader.loadNextPage(state)).size());
        List<MessageDescriptor> older = inBackground(() -> loader.loadNextPage(state));
        assertEquals(10, older.size());
        assertEquals("old 1", older.get(0).getText());
        assertEquals("old 10", older.get(9).getText());
    }

    private static MessageDescriptor firstMessage(ListView list)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            MessageDescriptor message = ((com.gallerex.messenger.chat.model.AbsChatItemModel) list.getItemAtPosition(i)).getMessage();
            if (message != null)
            {
                return message;
            }
        }
        return null;
    }

    @Test
    public void showsBobTypingThenHisReplyAndTellsHimItWasRead() throws Exception
    {
        ChatActivity chat = openChat();
        chat.messageInput.setText("Hi");
        await("Alice's typing at Bob's", () -> bob.lastEvent("Presence").optBoolean("writing"));

        String alicesMessages = "https://messages-api.example/v3/users/" + alice.id;
        bob.call("POST", alicesMessages + "/presence", "{\"writing\":true}");
        TwoUsers.syncEvents();
        TextView typing = chat.getView().findViewById(R.id.typing_indicator);
        await("Bob's typing", () -> typing.getVisibility() == View.VISIBLE);
        assertEquals("Bob is typing\u2026", typing.getText().toString());
        TwoUsers.shot(main.getWindow().getDecorView(), "chat-typing");

        long id = new JSONObject(bob.call("POST", alicesMessages + "/messages", "{\"content\":\"Hi Alice\"}")).getLong("id");
        TwoUsers.syncEvents();
        await("Bob's reply", () -> "Hi Alice".equals(last(chat).getText()));
        assertEquals(View.GONE, typing.getVisibility());
        TwoUsers.shot(main.getWindow().getDecorView(), "chat-reply");
        await("the read receipt at Bob's", () -> bob.lastEvent("ReadOneToOneMessage").optLong("id") == id);
        // The chat on screen shows the reply itself: no in-app or status-bar notification.
        assertNull(main.findViewById(R.id.in_app_notification_title));
        assertTrue(shadowOf((NotificationManager) TwoUsers.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    /** A text of Bob's as it reaches the chat's rows. */
    private static MessageDescriptor bobsText(String text)
    {
        MessageDescriptor message = MessageFactory.newTextMessage(bob.id, text, bob.id);
        message.setChannelType(ChannelType.INVI);
        return message;
    }

    @Test
    public void twoLiveTextsOfBobShareOneRow()
    {
        ChatAdapter adapter = new ChatAdapter(TwoUsers.app(), null);
        adapter.addMessage(bobsText("Hi"));
        adapter.addMessage(bobsText("there"));
        assertEquals(1, adapter.getCount());
        assertEquals("Hi\nthere", ((MessageDescriptor) adapter.getItem(0)).getSpannableText(false).toString());
    }

    @Test
    public void aMergedTextComingAgainAfterAPageLoadGetsNoRowOfItsOwn()
    {
        ChatAdapter adapter = new ChatAdapter(TwoUsers.app(), null);
        MessageDescriptor second = bobsText("there");
        adapter.addAllMessages(Arrays.asList(bobsText("Hi"), second));
        int count = adapter.getCount();
        adapter.addMessage(second);
        assertEquals(count, adapter.getCount());
    }

    @Test
    public void aRowLaterThanARemovedOneIsStillFoundByItsKey()
    {
        ChatAdapter adapter = new ChatAdapter(TwoUsers.app(), null);
        MessageDescriptor first = bobsText("Hi");
        MessageDescriptor reply = MessageFactory.newTextMessage(null, "Hello Bob", bob.id);
        adapter.addMessage(first);
        adapter.addMessage(reply);
        adapter.removeModel(first);
        assertEquals(reply, adapter.findByLookupKey(reply.getLookupKey()));
    }

    @Test
    public void aMediaDragWithASnapshotShowsTheSnapshotAtItsOwnSize()
    {
        View media = new View(TwoUsers.app());
        media.setBackgroundColor(Color.BLUE);
        media.layout(0, 0, 100, 100);
        Bitmap snapshot = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.RED);
        MediaDragShadowBuilder shadow = new MediaDragShadowBuilder(null, media, snapshot);
        Point size = new Point();
        Point touch = new Point();
        shadow.onProvideShadowMetrics(size, touch);
        int width = DisplayUtils.getDisplayMetrics().widthPixels;
        assertEquals(new Point(width, width / 9 * 16), size);
        assertEquals(new Point(200, 200), touch);
        Bitmap drawn = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        shadow.onDrawShadow(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(10, 10));
    }

    /** Picks an item of the dialog on screen by its label. */
    private static void pick(String label)
    {
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(items).indexOf(label));
    }

    @Test
    public void copiesAndDeletesAMessageAndSendsAFailedOneAgain() throws Exception
    {
        ChatActivity chat = openChat();
        ListView list = list(chat);
        int count = list.getCount();
        MessageDescriptor old = last(chat);
        chat.onItemLongClick(list, null, count - 1, 0);
        pick("Copy text");
        assertEquals("old 60", ((ClipboardManager) TwoUsers.app().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        chat.onItemLongClick(list, null, count - 1, 0);
        pick("Delete");
        await("the deleted row", () -> last(chat) != old && list.getCount() < count);
        assertEquals("old 59", last(chat).getText());
        assertEquals(59, (int) inBackground(() -> InviDatabaseHelper.getInstance().loadMessages(chat.thread.getId(), null, 0, 100, 0).size()));

        server.ReplacementServer.stop();
        chat.messageInput.setText("Are you there?");
        chat.getView().findViewById(R.id.send_button).performClick();
        MessageDescriptor failing = last(chat);
        await("the failed state", () -> {
            TwoUsers.syncEvents();
            return failing.getDeliveryStatus() == MessageDeliveryStatus.SEND_FAILED;
        });
        TwoUsers.shot(main.getWindow().getDecorView(), "chat-failed");

        server.ReplacementServer.start();
        chat.onItemClick(list, null, list.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        pick("Send again");
        await("the sent state", () -> last(chat).getDeliveryStatus() == MessageDeliveryStatus.SENT);
        assertEquals("Are you there?", bob.lastEvent("NewMessage").getString("content"));
    }
}
