package com.gallerex.messenger.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.CreateChatActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.CreateGroupDialogFragment;
import com.gallerex.messenger.friends.contacts.Fixtures;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.InviService;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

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
        JSONObject group = request(ann, InviApplication.getInstance().requestFactory.get("https://groups-api.example/v3/groups/1"));
        assertEquals("Trip", group.getString("name"));
        assertEquals(new HashSet<>(Arrays.asList(bob[0], carol[0])), keys(group.getJSONObject("invited"), false));
        ThreadDescriptor thread = InviDatabaseHelper.getInstance().getThreadByGroupId("1");
        assertEquals("Trip", thread.getTitleOrGroupName());
        assertTrue(Fixtures.await(() -> picture("https://covers.gallerex.com/groups/1") != null));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), picture(thread.getCoverPhotoUri()));
    }

    // ---- what the tests share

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
