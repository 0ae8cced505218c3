package com.gallerex.messenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.ThreadItemView;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Const;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.service.ListenSmsService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.gallerex.messenger.activities.RegistrationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainNavigationActivityTest
{
    private ServiceController<InviService> service;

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

    /** A registered user whose running app received SMS from two numbers. */
    private void accountWithChats() throws InterruptedException
    {
        Settings.userId.set("100");
        AppModel.loadSettings(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(InviService.class).create();
        Robolectric.buildService(ListenSmsService.class).create();
        long now = System.currentTimeMillis();
        receiveSms("15550001111", "Hello from Bob", now - 3 * 3600000L);
        receiveSms("15550002222", "Lunch at noon?", now - 2 * 3600000L);
        receiveSms("15550001111", "Are you there", now - 3600000L);
    }

    private static void receiveSms(String from, String text, long millis) throws InterruptedException
    {
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] {RegistrationActivityTest.deliverPdu(from, text, millis)});
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(received, null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start: the splash, then the screen it opens, once its list shows the loaded chats. */
    private static MainNavigationActivity start() throws InterruptedException
    {
        InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor(() -> main.threadList.adapter.getCount() > 0
                && main.threadList.listView.getChildCount() == main.threadList.adapter.getCount());
        return main;
    }

    /** Each row on screen: title|snippet|time|unread count (empty when hidden). */
    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            TextView unread = row.findViewById(R.id.unread_count);
            rows.add(text(row, R.id.name) + "|" + text(row, R.id.snippet) + "|" + text(row, R.id.date) + "|"
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        return rows;
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theStartLandsOnTheInboxWithTheChatsNewestFirst() throws Exception
    {
        accountWithChats();
        MainNavigationActivity main = start();
        assertEquals(Arrays.asList("+15550001111|Are you there|1 hr. ago|2", "+15550002222|Lunch at noon?|2 hr. ago|1"),
                rows(main.threadList.listView));
    }

    @Test
    public void searchNarrowsTheListAndTappingAChatOpensIt() throws Exception
    {
        accountWithChats();
        MainNavigationActivity main = start();
        ListView list = main.threadList.listView;
        ((TextView) main.findViewById(R.id.inbox_search)).setText("2222");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("+15550002222", text(list.getChildAt(0), R.id.name));

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChatActivity chat = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
        assertNotNull(chat);
        assertFalse(main.threadContainer.isPanelOpen());
        assertEquals("15550002222", ((ThreadDescriptor) org.parceler.Parcels.unwrap(chat.getArguments().getParcelable("thread"))).getAddress());
    }

    @Test
    public void theRowsQuickActionsCallAndMute() throws Exception
    {
        accountWithChats();
        MainNavigationActivity main = start();
        View row = main.threadList.listView.getChildAt(1);
        row.findViewById(R.id.btn_quick_action_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550002222", dial.getDataString());

        row.findViewById(R.id.btn_expand_inbox_quick_actions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_action_mute));
        long id = ((ThreadItemView) row).getThread().getId();
        waitFor(() -> InviDatabaseHelper.getInstance().getThreadById(id).isMuted());
    }

    @Test
    public void theSideMenuOpensEachEntrysScreenOrIntent() throws Exception
    {
        accountWithChats();
        MainNavigationActivity main = start();
        ListView menu = main.findViewById(R.id.menu_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            menu.performItemClick(menu.getChildAt(i), i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getDataString());
        }
        assertEquals(Arrays.asList(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT + " null", ".activities.InviteContactsActivity",
                ".activities.SettingsActivity", Intent.ACTION_SENDTO + " mailto:",
                Intent.ACTION_VIEW + " market://details?id=com.gallerex.messenger",
                Intent.ACTION_VIEW + " " + main.getString(R.string.invi_faq_url)), opened);
    }

    @Test
    public void theSettingsScreenShowsAndAPickedCoverPhotoIsSavedAndShown() throws Exception
    {
        Settings.firstName.set("Ada");
        Settings.lastName.set("Lovelace");
        Settings.displayPhoneNumber.set("+1 2015550123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Ada Lovelace", text(settings.getWindow().getDecorView(), R.id.settings_name));
        assertEquals("+1 2015550123", text(settings.getWindow().getDecorView(), R.id.settings_phone));

        settings.findViewById(R.id.settings_cover_photo).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        SetCoverPhotoActivity cover = Robolectric.buildActivity(SetCoverPhotoActivity.class, pick).setup().get();
        cover.findViewById(R.id.btn_gallery).performClick();
        Intent gallery = shadowOf(cover).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(cover).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(settings).receiveResult(pick, shadowOf(cover).getResultCode(), shadowOf(cover).getResultIntent());

        assertEquals(picture.length(), Const.Files.coverPhotoFile.length());
        Bitmap shown = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.settings_cover_photo)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("uploadPhoto", upload.getStringExtra("invi.command"));
        assertEquals(Const.Files.coverPhotoFile.getAbsolutePath(), upload.getStringExtra("photoLocalUri"));
    }

    @Test
    public void theFirstLoadBringsTheSupportContactsWelcomeMessagesOnce() throws Exception
    {
        accountWithChats();
        MainNavigationActivity main = start();
        assertEquals(3, deliverWelcomeMessages());
        String support = "Helper Bot|" + main.getString(R.string.invi_new_welcome_message_3) + "|Just now|3";
        waitFor(() -> rows(main.threadList.listView).get(0).equals(support));
        assertEquals(3, main.threadList.listView.getChildCount());

        start();
        assertEquals(0, deliverWelcomeMessages());
    }

    /** Lets two minutes pass and hands the service the messages the inbox asked it to show. */
    private int deliverWelcomeMessages()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        int count = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if ("notify".equals(started.getStringExtra("invi.command")))
            {
                service.withIntent(started).startCommand(0, ++count);
            }
        }
        return count;
    }
}
