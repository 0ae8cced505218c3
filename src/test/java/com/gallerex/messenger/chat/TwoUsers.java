package com.gallerex.messenger.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.Fixtures;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host for the chat and notification tests: users registered on the replacement server, the
 * app signed in as one of them, and the host's part of running the started services.
 */
public final class TwoUsers
{
    /** A user registered on the server; the other side of a chat calls the server as this user. */
    public static final class User
    {
        public final String id;
        public final String token;
        public final String phone;
        public final String name;

        User(String id, String token, String phone, String name)
        {
            this.id = id;
            this.token = token;
            this.phone = phone;
            this.name = name;
        }

        /** The content of the newest event of this type the server keeps for this user, or {}. */
        public JSONObject lastEvent(String type)
        {
            try
            {
                org.json.JSONArray events = new org.json.JSONArray(call("GET", "https://events-api.parlo.example/v3/events", null));
                for (int i = 0; i < events.length(); i++)
                {
                    if (events.getJSONObject(i).getString("type").equals(type))
                    {
                        return new JSONObject(new String(Base64.getDecoder().decode(events.getJSONObject(i).getString("content")),
                                StandardCharsets.UTF_8));
                    }
                }
                return new JSONObject();
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        }

        /** A request signed as this user, as the server checks it; returns the reply's body. */
        public String call(String method, String url, String json) throws Exception
        {
            String signed = method + "\napplication/json\n" + new URL(url).getPath();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return http(method, url, json, id + ":" + signature);
        }
    }

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<?>> activities = new java.util.ArrayList<>();
    private static int startId;

    private TwoUsers()
    {
    }

    /** Registers a phone number on the server with the code it sends by SMS. */
    public static User register(String phone, String firstName) throws Exception
    {
        String[] account = Fixtures.register(phone, firstName, "");
        return new User(account[0], account[1], phone, firstName);
    }

    /** The app as registration leaves it for this user: the account with its token, and the user id. */
    public static void signIn(User user) throws ReflectiveOperationException
    {
        // A new process has a new events sync state; a former test's may be left mid-sync.
        java.lang.reflect.Field syncState = com.gallerex.messenger.gcm.EventsSyncManager.class.getDeclaredField("instance");
        syncState.setAccessible(true);
        syncState.set(null, null);
        Account account = new Account(user.id, "com.gallerex.messenger.account");
        AccountManager.get(app()).addAccountExplicitly(account, null, null);
        AccountManager.get(app()).setAuthToken(account, "com.gallerex.messenger.account", user.token);
        Settings.userId.set(user.id);
        Settings.registered.set(true);
        AppModel.username = user.id;
        AppModel.token = user.token;
    }

    /** Stores another app user as a contact, as the contact sync leaves one. */
    public static void addContact(User user)
    {
        UserDescriptor contact = new UserDescriptor();
        contact.username = user.id;
        contact.phone = user.phone;
        contact.displayName = user.name;
        contact.setChannelType(ChannelType.INVI);
        inBackground(() -> {
            InviDatabaseHelper.getInstance().saveUser(contact);
            return null;
        });
    }

    /** Runs work off the main thread (the database refuses it there) and waits for its result. */
    public static <T> T inBackground(Callable<T> work)
    {
        try
        {
            return Executors.newSingleThreadExecutor().submit(work).get();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The host's part: runs the services started so far, one instance per service class. */
    public static void runServices()
    {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            try
            {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null)
                {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** The running instance of a service the host started. */
    public static <T extends Service> T service(Class<T> type)
    {
        return services.containsKey(type) ? type.cast(services.get(type).get()) : null;
    }

    /** Keeps an activity the test started, for tearDown. */
    public static <T extends android.app.Activity> ActivityController<T> keep(ActivityController<T> activity)
    {
        activities.add(activity);
        return activity;
    }

    /**
     * Destroys the activities kept and the services the host started (call it in @After): the app's
     * local broadcasts and some of its statics outlive a test's application, and a screen or service
     * left running would still answer them.
     */
    public static void tearDown()
    {
        for (ActivityController<?> activity : activities)
        {
            activity.destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
        services.clear();
    }

    /** Runs the services and the main looper until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Asks for an events sync, as a push does, and waits until it ran. */
    public static void syncEvents()
    {
        com.gallerex.messenger.gcm.EventsSyncManager.getInstance().onFetchStart();
    }

    /** Draws a window's view to target/NAME.png. */
    public static void shot(android.view.View root, String name) throws IOException
    {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new java.io.FileOutputStream("target/" + name + ".png"))
        {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static String http(String method, String url, String json, String authorization) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (authorization != null)
        {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (json != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 300)
            {
                throw new IOException(method + " " + url + " -> " + status + " " + body);
            }
            return body;
        }
    }
}
