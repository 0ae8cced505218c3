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

import com.android.mms.d.a_2;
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
 * The host's part for services: each service the app asks to start is created once and handed the
 * intent, as Android does; alarms go off when their time comes. Only the services named are run;
 * other start requests are dropped.
 */
public final class Host
{
    private final List<String> names;
    private final Map<String, ServiceController<? extends Service>> created = new HashMap<>();
    private int startId;

    public Host(Class<?>... services)
    {
        names = Arrays.stream(services).map(Class::getName).toList();
        forgetFormerRuns();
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
                Field field = Class.forName("com.gallerex.messenger." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            for (Field field : new Field[] {SmsSender.class.getDeclaredField("relayRegistered"), a_2.class.getDeclaredField("context")})
            {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field lastCheck = NetworkStateReceiver.class.getDeclaredField("lastCheckTime");
            lastCheck.setAccessible(true);
            lastCheck.set(null, -1L);
            Field instanceId = InstanceID.class.getDeclaredField("instance");
            instanceId.setAccessible(true);
            instanceId.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        AppModel.token = null;
        MainNavigationActivity.isRunning = false;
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
    public void stop()
    {
        for (ServiceController<? extends Service> controller : created.values())
        {
            controller.destroy();
        }
        created.clear();
    }

    /**
     * Starts the app as a registered user does: the splash, then the service it starts. The app ran
     * before with the given version (the installed one when 0).
     */
    public void startApp(int storedVersion) throws Exception
    {
        Settings.appVersion.set(storedVersion != 0 ? storedVersion : InviApplication.getVersionCode(InviApplication.getInstance()));
        Settings.firstLaunchCompleted.set(true);
        Robolectric.buildActivity(InviSplashActivity.class).setup();
        await(() -> AppModel.token != null && service(InviService.class) != null);
    }

    public static String query(String sql, String... args)
    {
        try (Cursor c = InviDatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args))
        {
            return c.moveToFirst() ? c.getString(0) : null;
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
