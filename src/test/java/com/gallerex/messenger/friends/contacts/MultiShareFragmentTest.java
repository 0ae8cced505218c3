package com.gallerex.messenger.friends.contacts;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.MultiShareActivity;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.service.InviService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MultiShareFragmentTest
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
    public void forwardingAMessageToThreeChatsPutsItInEach() throws Exception
    {
        server.ReplacementServer.reset();
        Fixtures.signIn(Fixtures.register("+15550100001", "Ann", "Lee"));
        long[] chats = {chat(Fixtures.register("+15550102001", "Bob", "Stone"), "Bob Stone"),
                chat(Fixtures.register("+15550102002", "Carol", "King"), "Carol King"),
                chat(Fixtures.register("+15550102003", "Dave", "Ray"), "Dave Ray")};
        InviService.launch(RuntimeEnvironment.getApplication());
        Fixtures.runStartedServices();

        MessageDescriptor message = MessageFactory.newTextMessage("101", "See you at 8", "101");
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), MultiShareActivity.class).putExtra("EXTRA_MESSAGE", (Parcelable) message);
        MultiShareActivity activity = Robolectric.buildActivity(MultiShareActivity.class, forward).setup().get();
        View list = activity.findViewById(R.id.stickylist_view);
        assertTrue(Fixtures.await(() -> Fixtures.texts(list).contains("Dave Ray")));
        for (String name : new String[] {"Bob Stone", "Carol King", "Dave Ray"})
        {
            Fixtures.clickRow(list, name);
        }
        activity.findViewById(R.id.create_chat_button).performClick();

        for (long chat : chats)
        {
            assertTrue(Fixtures.await(() -> messages(chat).size() == 1 && messages(chat).get(0).getDeliveryStatus() == MessageDeliveryStatus.SENT));
            assertEquals("See you at 8", messages(chat).get(0).getText());
        }
    }

    /** A chat with this app user: its thread id. */
    private static long chat(String[] user, String name)
    {
        ThreadDescriptor thread = new ThreadDescriptor(user[0]);
        thread.setChannelType(ChannelType.INVI);
        thread.setChatTitle(name);
        thread.setLastModifiedDate(System.currentTimeMillis());
        return InviDatabaseHelper.getInstance().saveOrUpdateThread(thread);
    }

    private static List<MessageDescriptor> messages(long threadId)
    {
        return InviDatabaseHelper.getInstance().loadMessages(threadId, null, 0, 10, 0);
    }
}
