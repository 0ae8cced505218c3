package com.gallerex.messenger.friends.contacts;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.CreateChatActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CreateChatFragmentTest
{
    @Before
    public void contacts()
    {
        Fixtures.signIn(new String[] {"100", "token"});
        List<UserDescriptor> contacts = new ArrayList<>();
        for (String[] contact : new String[][] {{"Bob Stone", "+15550102001"}, {"Carol King", "+15550102002"}, {"Dave Ray", "+15550102003"}})
        {
            UserDescriptor user = new UserDescriptor();
            user.displayName = contact[0];
            user.phone = contact[1];
            user.lookupKey = contact[0];
            contacts.add(user);
        }
        InviDatabaseHelper.getInstance().insertContacts(contacts, true, false);
        Map.Entry<String, String> bob = new AbstractMap.SimpleEntry<>("+15550102001", "101");
        Map.Entry<String, String> carol = new AbstractMap.SimpleEntry<>("+15550102002", "102");
        InviDatabaseHelper.getInstance().linkContactsToUsers(new HashSet<>(Arrays.asList(bob, carol)));
    }

    @Test
    public void listsContactsInSectionsSearchNarrowsAndOnePickOpensItsChat() throws Exception
    {
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new_chat);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        CreateChatActivity picker = Robolectric.buildActivity(CreateChatActivity.class, request.intent).setup().get();
        View list = picker.findViewById(R.id.stickylist_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));
        assertEquals(Arrays.asList("B", "Bob Stone", "+15550102001", "C", "Carol King", "+15550102002", "D", "Dave Ray", "+15550102003"), Fixtures.texts(list));

        CreateChatFragment fragment = (CreateChatFragment) picker.getSupportFragmentManager().findFragmentById(R.id.create_group_fragment);
        fragment.searchView.setQuery("car", false);
        assertTrue(Fixtures.await(() -> !Fixtures.texts(list).contains("Bob Stone")));
        assertEquals(Arrays.asList("C", "Carol King", "+15550102002"), Fixtures.texts(list));

        Fixtures.clickRow(list, "Carol King");
        picker.findViewById(R.id.create_chat_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Fixtures.await(() -> main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName()) != null);
        ChatActivity chat = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
        assertEquals("102", ((UserDescriptor) chat.getArguments().getParcelable("user")).username);
    }

    @Test
    public void severalPicksGoOnToTheGroupStep() throws Exception
    {
        CreateChatActivity picker = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        View list = picker.findViewById(R.id.stickylist_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));
        Fixtures.clickRow(list, "Bob Stone");
        Fixtures.clickRow(list, "Carol King");
        assertEquals(picker.getString(R.string.start_a_group_chat), ((TextView) picker.findViewById(R.id.tv_group_text_button)).getText().toString());

        picker.findViewById(R.id.create_chat_button).performClick();
        Fixtures.await(() -> picker.getFragmentManager().findFragmentByTag("GROUPS") != null);
        assertNotNull(((DialogFragment) picker.getFragmentManager().findFragmentByTag("GROUPS")).getDialog());
    }

    @Test
    public void aResultBeforeTheGroupStepOrACancelledCoverChangesNothing() throws Exception
    {
        CreateChatActivity picker = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        CreateChatFragment fragment = (CreateChatFragment) picker.getSupportFragmentManager().findFragmentById(R.id.create_group_fragment);
        fragment.onActivityResult(3, Activity.RESULT_CANCELED, null);
        View list = picker.findViewById(R.id.stickylist_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));
        Fixtures.clickRow(list, "Bob Stone");
        Fixtures.clickRow(list, "Carol King");
        picker.findViewById(R.id.create_chat_button).performClick();
        Fixtures.await(() -> picker.getFragmentManager().findFragmentByTag("GROUPS") != null);

        fragment.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertNull(((CreateGroupDialogFragment) picker.getFragmentManager().findFragmentByTag("GROUPS")).coverPhotoFile);
    }

    @Test
    public void theActiveChatBelowATypedNumberCanBePicked()
    {
        ContactsAdapter adapter = new ContactsAdapter(RuntimeEnvironment.getApplication());
        ThreadDescriptor active = new ThreadDescriptor("101");
        active.setChatTitle("Bob Stone");
        adapter.activeThread = active;
        adapter.hasActiveThread = true;
        adapter.setPhoneContact("+15550102009");
        adapter.toggleSelection(1);
        assertEquals(1, adapter.getSelectedRecipients().size());
        assertEquals("Bob Stone", adapter.getSelectedRecipients().iterator().next().name);
    }

    @Test
    public void theKeypadButtonTogglesBackToATextKeyboard()
    {
        CreateChatActivity picker = Robolectric.buildActivity(CreateChatActivity.class).setup().get();
        CreateChatFragment fragment = (CreateChatFragment) picker.getSupportFragmentManager().findFragmentById(R.id.create_group_fragment);
        View modeButton = fragment.searchView.findViewById(R.id.search_close_btn);
        modeButton.performClick();
        assertEquals(InputType.TYPE_CLASS_PHONE, fragment.searchView.getInputType());
        modeButton.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, fragment.searchView.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
