package com.gallerex.messenger.friends.contacts;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallerex.messenger.R;

import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of contacts and groups share: the device's address book, accounts on the
 * replacement server, the signed-in account, and running what the app starts (services, tasks).
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** Registers the stand-in contacts store, as the device has it. */
    public static void addressBook() {
        Robolectric.setupContentProvider(device.ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a device contact with one number, as an app writing the address book does; its raw contact id. */
    public static long addContact(String name, String number) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);
        return id;
    }

    /** Registers a phone number on the server (account, then the code it sends by SMS): {userId, token}. */
    public static String[] register(String phone, String firstName, String lastName) throws Exception {
        post("https://account-api.example/v3/account",
                new JSONObject().put("phoneNumber", phone).put("firstName", firstName).put("lastName", lastName));
        List<String> sms = server.ReplacementServer.heldSms(phone);
        String code = sms.get(sms.size() - 1).replaceAll("\\D", "");
        JSONObject account = post("https://account-api.example/v3/account/confirmation",
                new JSONObject().put("phoneNumber", phone).put("code", code));
        return new String[] {account.getString("userId"), account.getString("token")};
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200)
            throw new IllegalStateException(url + " gave " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The app's account is this one, as registration leaves it (the stored id, the loaded token). */
    public static void signIn(String[] account) {
        Settings.userId.set(account[0]);
        AppModel.username = account[0];
        AppModel.token = account[1];
    }

    /** Runs the intent services the app started, in order, until none is left (the host's part). */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            run(intent);
        }
    }

    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();

    /** Runs one started service intent: an IntentService handles it, a Service gets it as a command. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void run(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
            } else {
                ServiceController<?> controller = running.get(type);
                if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
                    controller = Robolectric.buildService((Class<? extends Service>) type).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's background work and main-thread posts run, until the condition holds (and no
     * service start is waiting) or 10 s have passed; the condition's last value.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            if (Boolean.TRUE.equals(condition.call()))
                return true;
            if (System.currentTimeMillis() > end) {
                System.out.println("await: timed out at " + new Throwable().getStackTrace()[1]);
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The visible texts under the view, top to bottom (a text drawn twice in one place, once). */
    public static List<String> texts(View view)
    {
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        views.sort(Comparator.comparingInt(Fixtures::top));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < views.size(); i++)
        {
            if (i == 0 || top(views.get(i)) != top(views.get(i - 1)) || !views.get(i).getText().equals(views.get(i - 1).getText()))
            {
                texts.add(views.get(i).getText().toString());
            }
        }
        return texts;
    }

    private static int top(View view)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    private static void collect(View view, List<TextView> views)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            views.add((TextView) view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Taps the list row that shows this name. */
    public static void clickRow(View list, String name)
    {
        View view = find(list, name);
        while (view.getId() != R.id.container)
        {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static View find(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
