package com.gallerex.messenger;

import android.content.Intent;
import android.os.Looper;

import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.friends.contacts.Fixtures;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.PreviewDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.EventsApiService;
import com.gallerex.messenger.service.InviService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two users of the replacement server, A and B, and the app on this device signed in as one of
 * them: A's chat with B on the main screen, and B's events run through the app's services.
 */
public final class ChatPair
{
    public static final class User
    {
        public String id;
        public String token;
        public String phone;
        public String name;
    }

    public final User a;
    public final User b;
    public InviService service;

    public ChatPair() throws Exception
    {
        server.ReplacementServer.reset();
        a = register("+15550001001", "Alice");
        b = register("+15550001002", "Bob");
    }

    /** Registers through the account API as a device would: the code comes back by SMS. */
    static User register(String phone, String name) throws Exception
    {
        String[] account = Fixtures.register(phone, name, "");
        User user = new User();
        user.id = account[0];
        user.token = account[1];
        user.phone = phone;
        user.name = name;
        return user;
    }

    /** The app's account becomes this user's; the messaging service runs. */
    public void signIn(User user)
    {
        Settings.userId.set(user.id);
        Settings.registered.set(true);
        AppModel.username = user.id;
        AppModel.token = user.token;
        if (service == null)
        {
            service = Robolectric.buildService(InviService.class).create().get();
        }
    }

    public static UserDescriptor descriptor(User user)
    {
        UserDescriptor descriptor = new UserDescriptor();
        descriptor.username = user.id;
        descriptor.phone = user.phone;
        descriptor.displayName = user.name;
        descriptor.setChannelType(ChannelType.INVI);
        return descriptor;
    }

    /** The main screen with the chat of the signed-in user with this peer. */
    public MainNavigationActivity openChat(User peer)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainNavigationActivity.class)
                .putExtra("user", (android.os.Parcelable) descriptor(peer));
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class, intent).setup();
        idle(2);
        return controller.get();
    }

    public static ChatActivity chat(MainNavigationActivity activity)
    {
        return (ChatActivity) activity.getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
    }

    /**
     * Runs the main looper for this many seconds of clock time, letting background work finish
     * in between: the services started meanwhile run too.
     */
    public void idle(int seconds)
    {
        for (int i = 0; i < seconds * 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the looper and the started services until the condition holds, for 30 s at most. */
    public void until(java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            idle(1);
        }
    }

    /** Runs the looper and the started services until the newest message on screen has been sent. */
    public void untilSent(MainNavigationActivity activity)
    {
        until(() ->
        {
            List<Object> rows = rows(activity);
            Object last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            MessageDescriptor message = last instanceof PreviewDescriptor ? ((PreviewDescriptor) last).getMessage() : (MessageDescriptor) last;
            return message != null && message.getDeliveryStatus() == MessageDescriptor.MessageDeliveryStatus.SENT;
        });
    }

    /** The services the app started: InviService's commands and the events fetch run here. */
    public void runStartedServices()
    {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(InviService.class.getName()) && service != null)
            {
                service.onStartCommand(started, 0, 1);
            }
            else if (name.equals(EventsApiService.class.getName()))
            {
                Robolectric.buildIntentService(EventsApiService.class, started).create().get().onStartCommand(started, 0, 1);
            }
        }
    }

    /**
     * The device becomes this user's: its events are fetched as a push would ask for them and the
     * chat with the peer opens.
     */
    public MainNavigationActivity receiveAs(User user, User peer)
    {
        signIn(user);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), EventsApiService.class)
                .setAction(IntentConsts.eventsApiSyncAction));
        idle(3);
        MainNavigationActivity main = openChat(peer);
        idle(2);
        return main;
    }

    /** The chat on screen's rows (messages, previews, dates). */
    public static List<Object> rows(MainNavigationActivity activity)
    {
        android.widget.ListAdapter adapter = ((android.widget.ListView) activity.findViewById(R.id.chat_list)).getAdapter();
        List<Object> rows = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** The last row of the chat on screen, drawn as the list draws it. */
    public static android.view.View lastRowView(MainNavigationActivity activity)
    {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.chat_list);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Writes the activity's screen to target/NAME.png. */
    public static void screenshot(android.app.Activity activity, String name) throws Exception
    {
        AppStart.screenshot(activity.getWindow().getDecorView(), new java.io.File("target/" + name + ".png"));
    }
}
