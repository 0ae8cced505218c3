package com.gallerex.messenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.gallerex.messenger.activities.MainNavigationActivity;
import com.gallerex.messenger.model.AppModel;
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
        ShadowAlarmManager.setAutoSchedule(true);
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
}
