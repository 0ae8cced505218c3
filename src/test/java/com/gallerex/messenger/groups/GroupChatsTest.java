package com.gallerex.messenger.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.AddMembersToGroupActivity;
import com.gallerex.messenger.activities.CreateChatActivity;
import com.gallerex.messenger.activities.GroupSettingsActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.chat.views.status.GroupStatusBar;
import com.gallerex.messenger.chat.views.status.UserImageContainer;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.CreateGroupDialogFragment;
import com.gallerex.messenger.friends.contacts.Fixtures;
import com.gallerex.messenger.friends.contacts.ThreadItemView;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.storage.RemoteStorage;
import com.gallerex.messenger.utils.JSON.messages.GroupSystemMessage;

import com.nhaarman.supertooltips.ToolTipView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.gallerex.messenger.friends.contacts.Fixtures.clickRow;
import static com.gallerex.messenger.friends.contacts.Fixtures.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatsTest
{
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

    private String[] ann;
    private String[] bob;
    private String[] carol;

    @Before
    public void users() throws Exception
    {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server.ReplacementServer.reset();
        ann = Fixtures.register("+15550100001", "Ann", "Lee");
        bob = Fixtures.register("+15550102001", "Bob", "Stone");
        carol = Fixtures.register("+15550102002", "Carol", "King");
    }

    @Test
    public void createsTheGroupWithANameAndACoverOnTheServer() throws Exception
    {
        Fixtures.signIn(ann);
        addressBook(bob, "Bob Stone", carol, "Carol King");
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new_chat);
        ShadowActivity.IntentForResult newChat = shadowOf(main).getNextStartedActivityForResult();
        CreateChatActivity picker = Robolectric.buildActivity(CreateChatActivity.class, newChat.intent).setup().get();
        assertTrue(Fixtures.await(() -> texts(picker.findViewById(R.id.stickylist_view)).contains("Carol King")));
        clickRow(picker.findViewById(R.id.stickylist_view), "Bob Stone");
        clickRow(picker.findViewById(R.id.stickylist_view), "Carol King");
        picker.findViewById(R.id.create_chat_button).performClick();
        Fixtures.await(() -> picker.getFragmentManager().findFragmentByTag("GROUPS") != null);

        // The group step: a name, and a cover picked on the cover screen.
        CreateGroupDialogFragment dialog = (CreateGroupDialogFragment) picker.getFragmentManager().findFragmentByTag("GROUPS");
        dialog.groupNameInput.setText("Trip");
        dialog.getDialog().findViewById(R.id.cover_photo_wrapper).performClick();
        ShadowActivity.IntentForResult coverScreen = shadowOf(picker).getNextStartedActivityForResult();
        File cover = picture();
        shadowOf(picker).receiveResult(coverScreen.intent, Activity.RESULT_OK, new Intent().putExtra(IntentConsts.extraNewImageFile, "file://" + cover.getPath()));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Fixtures.await(picker::isFinishing));
        shadowOf(main).receiveResult(newChat.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(Fixtures.await(() -> main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName()) != null));
        JSONObject group = group(ann, "1");
        assertEquals("Trip", group.getString("name"));
        assertEquals(new HashSet<>(Arrays.asList(bob[0], carol[0])), keys(group.getJSONObject("invited"), false));
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId("1");
        assertEquals("Trip", thread.getTitleOrGroupName());
        assertTrue(Fixtures.await(() -> picture("https://covers.gallerex.com/groups/1") != null));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), picture(thread.getCoverPhotoUri()));
    }

    @Test
    public void theInvitedGetTheirInvitationThroughTheirEventsAndJoin() throws Exception
    {
        String groupId = groupOnServer(ann, "Trip", bob, carol);
        Fixtures.signIn(bob);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> members(groupId).equals(new HashSet<>(Arrays.asList(ann[0], carol[0])))));
        assertEquals("Trip", InviDatabaseHelper.getInstance().getThreadByGroupId(groupId).getTitleOrGroupName());

        Fixtures.signIn(carol);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> keys(group(ann, groupId).getJSONObject("invited"), true).contains(carol[0])));
        assertEquals(new HashSet<>(Arrays.asList(ann[0], bob[0], carol[0])), keys(group(ann, groupId).getJSONObject("invited"), true));
    }

    @Test
    public void theSettingsRenameListTheMembersAndRemoveOneWhoIsTold() throws Exception
    {
        MainNavigationActivity main = groupCreatedHere("Trip", bob, carol);
        joinOnServer(bob, "1");
        joinOnServer(carol, "1");
        GroupSettingsActivity settings = openSettings(main, "Trip");
        ListView list = settings.findViewById(R.id.members_list);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).containsAll(Arrays.asList("Me", "Bob Stone", "Carol King"))));

        // Removing Carol: a tap on her row, then Remove.
        int row = list.getPositionForView(Fixtures.find(list, "Carol King"));
        list.performItemClick(list.getChildAt(row), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Fixtures.await(() -> !keys(group(ann, "1").getJSONObject("invited"), true).contains(carol[0])));
        assertEquals(Arrays.asList("Me", "Bob Stone"), Fixtures.texts(list));

        // A new cover, picked on the cover screen.
        settings.findViewById(R.id.cover_photo).performClick();
        File cover = picture();
        byte[] coverBytes = Files.readAllBytes(cover.toPath());
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(IntentConsts.extraNewImageFile, cover.getPath()));
        assertTrue(Fixtures.await(() -> Arrays.equals(coverBytes, picture("http://covers.gallerex.com/groups/1"))));

        EditText name = settings.findViewById(R.id.et_name);
        name.setText("Beach trip");
        settings.findViewById(R.id.done_button).performClick();
        assertTrue(Fixtures.await(() -> "Beach trip".equals(group(ann, "1").optString("name"))));
        assertTrue(Fixtures.await(() -> "Beach trip".equals(InviDatabaseHelper.getInstance().getThreadByGroupId("1").getTitleOrGroupName())));

        // Carol's app learns of her removal with her events.
        Fixtures.signIn(carol);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> systemMessages("1").contains(MessageType.GroupMemberRemoval)));

        // Bob, a third member, reads who removed whom; Ann reads it as her own act.
        Fixtures.signIn(bob);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> systemTexts("1").contains("Ann Lee removed Carol King from the group")));
        Fixtures.signIn(ann);
        assertTrue(systemTexts("1").contains("You removed Carol King from the group"));
    }

    @Test
    public void addingAMemberFromTheSettingsInvitesHim() throws Exception
    {
        String[] dave = Fixtures.register("+15550102003", "Dave", "Ray");
        MainNavigationActivity main = groupCreatedHere("Trip", bob, carol);
        addressBook(dave, "Dave Ray");
        GroupSettingsActivity settings = openSettings(main, "Trip");
        settings.findViewById(R.id.add_members_button).performClick();
        ShadowActivity.IntentForResult addMembers = shadowOf(settings).getNextStartedActivityForResult();
        AddMembersToGroupActivity picker = Robolectric.buildActivity(AddMembersToGroupActivity.class, addMembers.intent).setup().get();
        assertTrue(Fixtures.await(() -> texts(picker.findViewById(R.id.stickylist_view)).contains("Dave Ray")));
        clickRow(picker.findViewById(R.id.stickylist_view), "Dave Ray");
        picker.findViewById(R.id.create_chat_button).performClick();
        shadowOf(settings).receiveResult(addMembers.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(Fixtures.await(() -> keys(group(ann, "1").getJSONObject("invited"), false).contains(dave[0])));
        assertTrue(Fixtures.await(() -> texts(settings.findViewById(R.id.members_list)).contains("Dave Ray")));
        assertTrue(Fixtures.await(() -> members("1").contains(dave[0])));
    }

    @Test
    public void theAddMembersScreenTurnedShowsOnePicker()
    {
        Intent addMembers = new Intent(RuntimeEnvironment.getApplication(), AddMembersToGroupActivity.class)
                .putExtra(IntentConsts.extraGroupId, 1).putExtra(IntentConsts.extraGroupMembers, Parcels.wrap(new ArrayList<Recipient>()));
        ActivityController<AddMembersToGroupActivity> picker = Robolectric.buildActivity(AddMembersToGroupActivity.class, addMembers).setup();
        picker.recreate();
        assertEquals(1, ((ViewGroup) picker.get().findViewById(R.id.main_layout)).getChildCount());
    }

    @Test
    public void aMemberSeesTheGroupRenamedItsNewCoverAndItClosed() throws Exception
    {
        String groupId = groupOnServer(ann, "Trip", bob);
        Fixtures.signIn(bob);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> InviDatabaseHelper.getInstance().getThreadByGroupId(groupId) != null));

        // Ann's app renames the group and uploads a cover.
        request(ann, InviApplication.getInstance().requestFactory.put("https://groups-api.messenger.example/v3/groups/" + groupId,
                new JSONObject().put("name", "Beach trip").toString()));
        Fixtures.signIn(ann);
        File cover = picture();
        byte[] coverBytes = Files.readAllBytes(cover.toPath());
        assertTrue(RemoteStorage.getInstance().putObject("https://groups-api.example/v3/groups/" + groupId + "/coverPhoto", "image/png",
                cover, "https://groups-api.example", true).success);

        Fixtures.signIn(bob);
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> systemMessages(groupId).containsAll(Arrays.asList(MessageType.GroupEdition, MessageType.GroupCoverEdition))));
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId(groupId);
        assertTrue(Fixtures.await(() -> "Beach trip".equals(InviDatabaseHelper.getInstance().getThreadByGroupId(groupId).getTitleOrGroupName())));
        assertArrayEquals(coverBytes, picture(thread.getCoverPhotoUri()));

        // Ann closes the group.
        request(ann, InviApplication.getInstance().requestFactory.delete("https://groups-api.example/v3/groups/" + groupId));
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> InviDatabaseHelper.getInstance().getThreadByGroupId(groupId).isGroupClosed()));
        assertTrue(Fixtures.await(() -> systemMessages(groupId).contains(MessageType.GroupRemoval)));
    }

    @Test
    public void theMemberStripShowsWhoIsActiveAndTypingAndAnAvatarLeadsToItsChat() throws Exception
    {
        MainNavigationActivity main = groupCreatedHere("Trip", bob, carol);
        joinOnServer(bob, "1");
        Fixtures.await(() -> main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName()) != null);
        GroupStatusBar strip = main.findViewById(R.id.group_status_bar);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(new HashSet<>(Arrays.asList(bob[0], carol[0])), strip.userImageViews.keySet());

        // Bob types in the group: his app tells the server, Ann's app learns it with its events.
        request(bob, InviApplication.getInstance().requestFactory.post("https://messages-api.example/v3/groups/1/presence",
                new JSONObject().put("writing", true).toString()));
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> strip.container.getChildCount() == 3));
        UserImageContainer bobsAvatar = strip.userImageViews.get(bob[0]);
        assertEquals(bobsAvatar, strip.container.getChildAt(0));
        assertEquals(1.0f, bobsAvatar.getImageView().getAlpha(), 0.01f);
        assertEquals(0.4f, strip.userImageViews.get(carol[0]).getImageView().getAlpha(), 0.01f);

        // A tap on his avatar shows his name; a tap on the name opens the chat with him.
        bobsAvatar.performClick();
        View tooltips = main.findViewById(R.id.chat_tooltip_layout);
        assertTrue(Fixtures.await(() -> Fixtures.find(tooltips, "Bob Stone") != null));
        View tooltip = Fixtures.find(tooltips, "Bob Stone");
        while (!(tooltip instanceof ToolTipView))
        {
            tooltip = (View) tooltip.getParent();
        }
        tooltip.performClick();
        assertTrue(Fixtures.await(() -> chatUser(main) != null && bob[0].equals(chatUser(main).username)));
    }

    @Test
    public void aMembersTypingClearsAfterSixSecondsAndHeGoesInactiveAMinuteAfterHeLastTyped()
    {
        GroupStatusBar strip = new GroupStatusBar(Robolectric.buildActivity(Activity.class).setup().get());
        UserDescriptor dan = new UserDescriptor();
        dan.username = "dan.k";
        dan.setChannelType(MessageDescriptor.ChannelType.SMS);
        strip.addUser(dan.username, "Dan", dan);

        strip.setTyping(dan.username, true);
        idle(1);
        strip.setTyping(dan.username, false);
        idle(2);
        strip.setTyping(dan.username, true);
        idle(4);
        assertEquals(2, strip.container.getChildCount());
        idle(3);
        assertEquals(1, strip.container.getChildCount());
        idle(53);
        assertEquals(true, strip.activeUsers.get(dan.username));
        idle(8);
        assertEquals(false, strip.activeUsers.get(dan.username));
    }

    // ---- what the tests share

    static void idle(int seconds)
    {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** The user whose chat is open on the main screen, if it was opened for a user. */
    static UserDescriptor chatUser(MainNavigationActivity main)
    {
        ChatActivity chat = (ChatActivity) main.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
        return chat == null ? null : (UserDescriptor) chat.getArguments().getParcelable("user");
    }

    /** The group made on this device from the create-chat screen's result: the main screen. */
    MainNavigationActivity groupCreatedHere(String name, String[]... members) throws Exception
    {
        Fixtures.signIn(ann);
        addressBook(bob, "Bob Stone", carol, "Carol King");
        MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new_chat);
        ShadowActivity.IntentForResult newChat = shadowOf(main).getNextStartedActivityForResult();
        ArrayList<Recipient> recipients = new ArrayList<>();
        for (String[] member : members)
        {
            recipients.add(new Recipient(InviDatabaseHelper.getInstance().getUserByUuid(member[0])));
        }
        shadowOf(main).receiveResult(newChat.intent, Activity.RESULT_OK, new Intent().putExtra(".EXTRA_IS_GROUP_CHAT", true)
                .putExtra(".EXTRA_GROUP_TITLE", name).putExtra(IntentConsts.extraRecipients, Parcels.wrap(recipients)));
        assertTrue(Fixtures.await(() -> members("1").size() == members.length));
        return main;
    }

    /** The group's settings, opened from its row in the inbox. */
    static GroupSettingsActivity openSettings(MainNavigationActivity main, String title) throws Exception
    {
        View inbox = main.findViewById(R.id.inbox_list);
        assertTrue(Fixtures.await(() -> Fixtures.find(inbox, title) != null));
        View row = Fixtures.find(inbox, title);
        while (!(row instanceof ThreadItemView))
        {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_second_quick_action).performClick();
        Fixtures.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(GroupSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The kinds of the group system messages in the group's chat. */
    static List<MessageType> systemMessages(String groupId)
    {
        List<MessageType> types = new ArrayList<>();
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId(groupId);
        for (MessageDescriptor message : InviDatabaseHelper.getInstance().loadMessages(thread.getId(), null, 0, 50, 0))
        {
            types.add(message.getType());
        }
        return types;
    }

    /** The texts of the group system messages in the group's chat, as the current user reads them. */
    static List<String> systemTexts(String groupId)
    {
        List<String> texts = new ArrayList<>();
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId(groupId);
        for (MessageDescriptor message : InviDatabaseHelper.getInstance().loadMessages(thread.getId(), null, 0, 50, 0))
        {
            if (message.getAbstractMessage() instanceof GroupSystemMessage)
            {
                texts.add(((GroupSystemMessage) message.getAbstractMessage()).getText());
            }
        }
        return texts;
    }

    /** The ids of the group's members this device has. */
    static HashSet<String> members(String groupId)
    {
        HashSet<String> ids = new HashSet<>();
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId(groupId);
        for (UserDescriptor member : thread == null ? new ArrayList<UserDescriptor>() : thread.getGroupMembers())
        {
            ids.add(member.username);
        }
        return ids;
    }

    /** The user's app joins the group it was invited to. */
    static void joinOnServer(String[] user, String groupId) throws Exception
    {
        request(user, InviApplication.getInstance().requestFactory.post("https://groups-api.example/v3/groups/" + groupId + "/members/me"));
    }

    /** The group as this user's app reads it from the server. */
    static JSONObject group(String[] user, String groupId) throws Exception
    {
        return request(user, InviApplication.getInstance().requestFactory.get("https://groups-api.example/v3/groups/" + groupId));
    }

    /** A group the owner's app made on the server, inviting these users: its id. */
    static String groupOnServer(String[] owner, String name, String[]... members) throws Exception
    {
        JSONArray ids = new JSONArray();
        for (String[] member : members)
        {
            ids.put(Long.valueOf(member[0]));
        }
        String body = new JSONObject().put("name", name).put("members", ids).toString();
        return request(owner, InviApplication.getInstance().requestFactory.post("https://groups-api.messenger.example/v3/groups", body)).getString("groupId");
    }

    /** The device's contacts, linked to their app users as the address book upload leaves them. */
    static void addressBook(Object... usersAndNames)
    {
        List<UserDescriptor> contacts = new ArrayList<>();
        List<Map.Entry<String, String>> links = new ArrayList<>();
        for (int i = 0; i < usersAndNames.length; i += 2)
        {
            String[] user = (String[]) usersAndNames[i];
            UserDescriptor contact = new UserDescriptor();
            contact.displayName = (String) usersAndNames[i + 1];
            contact.phone = "+1555010" + (2000 + Integer.parseInt(user[0]) - 100);
            contact.lookupKey = contact.displayName;
            contacts.add(contact);
            links.add(new AbstractMap.SimpleEntry<>(contact.phone, user[0]));
        }
        InviDatabaseHelper.getInstance().insertContacts(contacts, true, false);
        InviDatabaseHelper.getInstance().linkContactsToUsers(new HashSet<>(links));
        InviService.launch(RuntimeEnvironment.getApplication());
        Fixtures.runStartedServices();
    }

    /** A request of this user's app, made with its credentials: the answer. */
    static JSONObject request(String[] user, ServerHttpRequest request) throws Exception
    {
        request.setCredentials(user[1], user[0]);
        assertTrue(request.execute());
        assertTrue(request.statusCode + " " + request.getResponseText(), request.statusCode == 200);
        return new JSONObject(request.getResponseText().isEmpty() ? "{}" : request.getResponseText());
    }

    /** The ids of the group's members (joined true) or invitees (false). */
    static HashSet<String> keys(JSONObject invited, boolean joined) throws Exception
    {
        HashSet<String> ids = new HashSet<>();
        for (java.util.Iterator<String> it = invited.keys(); it.hasNext(); )
        {
            String id = it.next();
            if (invited.getJSONObject(id).getBoolean("joined") == joined)
            {
                ids.add(id);
            }
        }
        return ids;
    }

    /** A small picture file, as the gallery gives one. */
    static File picture() throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture the server serves at this address, or null. */
    static byte[] picture(String url)
    {
        try
        {
            return new URL(url).openStream().readAllBytes();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
