package com.gallerex.messenger.utils;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's background bus: one worker thread on which posted work and events run in order.
 * Registered subscribers receive posted events through their public onEvent(...) methods whose
 * parameter type accepts the event.
 */
public final class EventBus {
    private static final String TAG = "EventBus";
    private static EventBus instance;

    private final CopyOnWriteArrayList<Object> subscribers = new CopyOnWriteArrayList<Object>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "EventBus");
            thread.setDaemon(true);
            return thread;
        }
    });

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(Object subscriber) {
        subscribers.addIfAbsent(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /**
     * Runs a Runnable on the bus thread; any other event is delivered there to the subscribers.
     */
    public void post(final Object event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (event instanceof Runnable) {
                    ((Runnable) event).run();
                } else {
                    deliver(event);
                }
            }
        });
    }

    /**
     * Starts a background task; its work runs on the bus thread.
     */
    public void execute(AsyncTaskBase task) {
        task.executeOnExecutor(executor);
    }

    private void deliver(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                Class<?>[] params = method.getParameterTypes();
                if ("onEvent".equals(method.getName()) && params.length == 1 && params[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            }
        }
    }
}
