package com.gallerex.messenger.utils.tasks;

import com.gallerex.messenger.utils.AsyncTaskBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the enqueued tasks one after the other, in the order they were enqueued, on a thread of its
 * own; each task's onPostExecute still runs on the main thread.
 */
public final class TaskQueue {

    private static final TaskQueue INSTANCE = new TaskQueue();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        return INSTANCE;
    }

    public void enqueue(AsyncTaskBase task) {
        task.executeOnExecutor(executor);
    }
}
