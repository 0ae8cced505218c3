package com.gallerex.messenger.friends.contacts;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.InviteContactsActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.menu.MenuItemType;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.ui.menu.entries.MenuItemEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = InviteContactsFragmentTest.RecordingSmsManager.class)
public class InviteContactsFragmentTest
{
    /**
     * The platform's SmsManager as Robolectric has it, keeping every text sent ({to, text}), and
     * dividing a text into 160-character parts (Robolectric has no SMS service to ask).
     */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager
    {
        static final List<List<String>> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent, PendingIntent deliveryIntent)
        {
            sent.add(Arrays.asList(to, text));
            super.sendTextMessage(to, center, text, sentIntent, deliveryIntent);
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text)
        {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160)
            {
                parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            }
            return parts;
        }
    }

    @Before
    public void addressBook()
    {
        RecordingSmsManager.sent.clear();
        Fixtures.signIn(new String[] {"100", "token"});
        Fixtures.addressBook();
        Fixtures.addContact("Bob Stone", "+1 555-010-2001");
        Fixtures.addContact("Carol King", "+1 555-010-2002");
        Fixtures.addContact("Dave Ray", "(555) 010-2003");
    }

    @Test
    public void sendsTheInvitationBySmsToThePickedContacts() throws Exception
    {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getCount(); i++)
        {
            if (menu.getItemAtPosition(i) instanceof MenuItemEntry && ((MenuItemEntry) menu.getItemAtPosition(i)).itemType == MenuItemType.INVITE)
            {
                menu.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        InviteContactsActivity invite = Robolectric.buildActivity(InviteContactsActivity.class, started).setup().get();
        View list = invite.findViewById(R.id.list_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));

        Fixtures.clickRow(list, "Carol King");
        Fixtures.clickRow(list, "Dave Ray");
        invite.findViewById(R.id.done_button).performClick();

        String text = invite.getString(R.string.invite_text);
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("+15550102002", text), Arrays.asList("+15550102003", text))),
                new HashSet<>(RecordingSmsManager.sent));
        assertTrue(Fixtures.await(invite::isFinishing));
    }

    @Test
    public void leavingRightAfterInvitingIsNoCrash() throws Exception
    {
        ActivityController<InviteContactsActivity> controller = Robolectric.buildActivity(InviteContactsActivity.class).setup();
        View list = controller.get().findViewById(R.id.list_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));
        Fixtures.clickRow(list, "Carol King");
        controller.get().findViewById(R.id.done_button).performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, RecordingSmsManager.sent.size());
    }

    @Test
    public void aRebuiltListKeepsOneStatusReceiver()
    {
        InviteContactsActivity invite = Robolectric.buildActivity(InviteContactsActivity.class).setup().get();
        FragmentManager fragments = invite.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentByTag(InviteContactsFragment.class.getName());
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        Intent status = new Intent(IntentConsts.invitationSendingStatusChangeAction);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(status).size());
    }
}
