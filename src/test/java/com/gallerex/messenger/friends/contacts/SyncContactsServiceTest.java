package com.gallerex.messenger.friends.contacts;

import com.gallerex.messenger.activities.InviSplashActivity;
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
import org.robolectric.annotation.ConscryptMode;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
