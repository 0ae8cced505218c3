package com.gallerex.messenger.friends.contacts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.gallerex.messenger.activities.InviSplashActivity;
import com.gallerex.messenger.gcm.EventsSyncManager;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.tasks.InviContactCheckTask;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncContactsServiceTest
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

    private String[] bob;

    @Before
    public void addressBook() throws Exception
    {
        server.ReplacementServer.reset();
        Fixtures.signIn(Fixtures.register("+15550100001", "Ann", "Lee"));
        bob = Fixtures.register("+15550102001", "Bob", "Stone");
        Fixtures.addressBook();
        Fixtures.addContact("Bob Stone", "+1 555-010-2001");
        Fixtures.addContact("Dave Ray", "(555) 010-2003");
    }

    @Test
    public void firstLaunchImportsUploadsAndLinksTheAppUsers() throws Exception
    {
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        Fixtures.await(() -> contacts().size() == 3 && contacts().get("+1 555-010-2001").username != null);

        Map<String, UserDescriptor> contacts = contacts();
        assertEquals(bob[0], contacts.get("+1 555-010-2001").username);
        assertEquals(ChannelType.INVI, contacts.get("+1 555-010-2001").getChannelType());
        assertNull(contacts.get("(555) 010-2003").username);
        assertEquals(ChannelType.SMS, contacts.get("(555) 010-2003").getChannelType());
        assertEquals("28", contacts.get("0000").username);
    }

    @Test
    public void aContactAddedToTheAddressBookLaterIsSyncedAndLinked() throws Exception
    {
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        Fixtures.await(() -> Settings.addressBookUploaded.get());
        String[] eve = Fixtures.register("+15550102005", "Eve", "Moss");
        InviService.launch(RuntimeEnvironment.getApplication());
        Fixtures.runStartedServices();

        Fixtures.addContact("Eve Moss", "+1 555-010-2005");
        assertTrue(Fixtures.await(() -> contacts().containsKey("+1 555-010-2005") && eve[0].equals(contacts().get("+1 555-010-2005").username)));
        assertEquals("Eve Moss", contacts().get("+1 555-010-2005").displayName);
    }

    @Test
    public void aContactWhoRegistersLaterIsFoundAndTheJoinedNotificationShows() throws Exception
    {
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        Fixtures.await(() -> Settings.addressBookUploaded.get());
        String[] dave = Fixtures.register("+15550102003", "Dave", "Ray");

        // The server tells the users who have his number; the app learns it with its events.
        EventsSyncManager.getInstance().onFetchStart();
        assertTrue(Fixtures.await(() -> !notifications().isEmpty()));
        Notification joined = notifications().get(0);
        assertEquals("Dave Ray joined Messenger", joined.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(dave[0], contacts().get("(555) 010-2003").username);
    }

    @Test
    public void theContactCheckMovesTheSmsChatOfANumberThatRegisteredToTheApp() throws Exception
    {
        ThreadDescriptor sms = new ThreadDescriptor("15550102003");
        sms.setChannelType(ChannelType.SMS);
        sms.setChatTitle("Dave Ray");
        long threadId = InviDatabaseHelper.getInstance().saveOrUpdateThread(sms);
        String[] dave = Fixtures.register("+15550102003", "Dave", "Ray");

        // As the processing of an SMS received from him starts it.
        new InviContactCheckTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "+15550102003");
        assertTrue(Fixtures.await(() -> InviDatabaseHelper.getInstance().getThreadById(threadId).getChannelType() == ChannelType.INVI));
        assertEquals(dave[0], InviDatabaseHelper.getInstance().getThreadById(threadId).getAddress());
        assertEquals(ChannelType.INVI, InviDatabaseHelper.getInstance().getUserByUuid(dave[0]).getChannelType());
    }

    static List<Notification> notifications()
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The app's contacts by phone number as written. */
    static Map<String, UserDescriptor> contacts()
    {
        Map<String, UserDescriptor> byPhone = new HashMap<>();
        for (UserDescriptor user : InviDatabaseHelper.getInstance().loadContacts(false, false, false, false))
        {
            byPhone.put(user.phone, user);
        }
        return byPhone;
    }
}
