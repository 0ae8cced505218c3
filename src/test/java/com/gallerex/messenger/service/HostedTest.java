package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.android.mms.util.DownloadManager;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.activities.InviSplashActivity;
import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.control.network.NetworkStateReceiver;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.model.AppModel;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.utils.JSON.messages.PresenceMessage;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app's services. The host's part: each service the app asks to start
 * is created once and handed the intent, as Android does; alarms go off when their time comes. Only
 * the services named are run; other start requests are dropped. The replacement server runs for the
 * test class.
 */
public abstract class HostedTest
{
    private final List<String> names;
    private final Map<String, ServiceController<? extends Service>> created = new HashMap<>();
    private int startId;

    protected HostedTest(Class<?>... services)
    {
        names = Arrays.stream(services).map(Class::getName).toList();
        forgetFormerRuns();
    }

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

    /**
     * The app's process-wide singletons outlive a test in Robolectric's shared class loader: they are
     * dropped, so this run starts as a new process does.
     */
    private static void forgetFormerRuns()
    {
        try
        {
            for (String name : new String[] {"utils.AccountRegistry", "gcm.EventsSyncManager", "control.network.NetworkStateManager",
                    "utils.EventBus", "service.SmsMmsListenerService"})
            {
                field(Class.forName("com.gallerex.messenger." + name), "instance", (Object) null);
            }
            field(InstanceID.class, "instance", (Object) null);
            field(SmsSender.class, "relayRegistered", false);
            field(DownloadManager.class, "context", (Object) null);
            field(FileProvider.class, "sCache", new HashMap<>());
            field(NetworkStateReceiver.class, "lastCheckTime", -1L);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        AppModel.token = null;
        MainNavigationActivity.isRunning = false;
    }

    protected static InviApplication app()
    {
        return InviApplication.getInstance();
    }

    /** Sets a static field, or reads one (value absent) of a class or of an object. */
    static Object field(Object owner, String name, Object... value) throws ReflectiveOperationException
    {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        if (value.length > 0)
        {
            field.set(null, value[0]);
        }
        return field.get(owner instanceof Class ? null : owner);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = created.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper's due work and the services started meanwhile, until none is left. */
    public void run() throws Exception
    {
        Intent intent;
        do
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            {
                boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
                {
                    shadowOf(alarms).fireAlarm(alarm);
                }
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && names.contains(intent.getComponent().getClassName()))
            {
                start(intent);
            }
        }
        while (intent != null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = created.get(name);
        if (controller == null)
        {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            created.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Runs the host until the condition holds (the app's threads work meanwhile), at most 15 s. */
    public void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("the condition did not come true in 15 s");
            }
            run();
            Thread.sleep(50);
        }
        run();
    }

    /** Destroys the created services, as the host does when the app goes. */
    @After
    public void stopServices()
    {
        for (ServiceController<? extends Service> controller : created.values())
        {
            controller.destroy();
        }
        created.clear();
    }

    /**
     * Starts the app as a registered user does (a new one unless given; returned): the splash, then the service it
     * starts. The app ran before with the given version (the installed one when 0).
     */
    public ServerUser startApp(int storedVersion) throws Exception
    {
        return startApp(ServerUser.register(), storedVersion);
    }

    public ServerUser startApp(ServerUser me, int storedVersion) throws Exception
    {
        me.signIn();
        Settings.appVersion.set(storedVersion != 0 ? storedVersion : InviApplication.getVersionCode(InviApplication.getInstance()));
        Settings.firstLaunchCompleted.set(true);
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        await(() -> AppModel.token != null && service(InviService.class) != null);
        return me;
    }

    /** A column of the app's message whose text holds the key, or whose uuid is the key. */
    public static String message(String column, String key)
    {
        return query("SELECT " + column + " FROM messages WHERE searchable_content LIKE ? OR message_uuid = ?", "%" + key + "%", key);
    }

    public static String query(String sql, String... args)
    {
        return first(InviDatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args));
    }

    /** The first row's first column, the cursor closed. */
    static String first(Cursor cursor)
    {
        try (cursor)
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Records the app's local chat events from now on, as "NewMessage:text", "Presence:STATUS" or a
     * delivery status name.
     */
    public static List<String> recordUiEvents()
    {
        List<String> seen = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(IntentConsts.ACTION_MESSAGE_RECEIVED);
        filter.addAction(IntentConsts.ACTION_DELIVERY_STATUS);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent event)
            {
                MessageDescriptor message = event.getParcelableExtra(IntentConsts.EXTRA_MESSAGE);
                seen.add(message == null ? String.valueOf(event.getStringExtra(IntentConsts.EXTRA_DELIVERY_STATUS))
                        : message.getAbstractMessage() instanceof PresenceMessage
                        ? "Presence:" + ((PresenceMessage) message.getAbstractMessage()).getStatus() : message.getType() + ":" + message.getText());
            }
        }, filter);
        return seen;
    }
}
