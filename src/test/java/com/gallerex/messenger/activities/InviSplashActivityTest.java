package com.gallerex.messenger.activities;

import android.content.Intent;
import android.os.Looper;

import com.gallerex.messenger.friends.contacts.SyncContactsService;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviSplashActivityTest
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

    @Test
    public void freshInstallAsksForTheContactSyncOnceAndOpensRegistration()
    {
        InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
        assertEquals(1, syncRequests());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(RegistrationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(InviSplashActivity.class).setup();
        assertEquals(0, syncRequests());
    }

    /** Takes the services started so far and counts the contact sync requests among them. */
    private static int syncRequests()
    {
        int count = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (SyncContactsService.class.getName().equals(started.getComponent().getClassName())
                    && IntentConsts.syncContactsAction.equals(started.getAction()))
            {
                count++;
            }
        }
        return count;
    }

    @Test
    public void anAccountOpensTheMainScreen()
    {
        Settings.userId.set("100");
        InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
