/*
 * Keeps three flags that coordinate event syncing and cleaning through one shared instance, whose
 * instance methods are all synchronized. A fetch start takes one of three paths: it requests a
 * clean, starts EventsApiService with the sync action when a sync is pending, or marks a sync as
 * running. A clean request starts the service with the clean action only while a sync is still
 * pending; otherwise it records cleanNeeded, which the next fetch start acts on.
 */
package com.gallerex.messenger.gcm;

import android.content.Intent;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.service.EventsApiService;
import com.gallerex.messenger.utils.Analytics;

public final class EventsSyncManager {
    private static EventsSyncManager instance = null;
    private boolean syncNeeded;
    private boolean syncRunning;
    private boolean cleanNeeded;

    private EventsSyncManager() {
        // A new instance starts with a sync pending, so the first fetch start launches a sync.
        syncNeeded = true;
        syncRunning = false;
        cleanNeeded = false;
    }

    /**
     * Reads and clears in one locked step, so it returns true once per pending sync and also
     * resets syncRunning to false.
     */
    public final synchronized boolean takeSyncNeeded() {
        boolean isSyncNeeded = isSyncNeeded();
        if (isSyncNeeded) {
            syncNeeded = false;
            setSyncRunning(false);
        }
        return isSyncNeeded;
    }

    public final synchronized void markSyncNeeded() {
        syncNeeded = true;
    }

    public final synchronized void setCleanNeeded(boolean cleanNeeded) {
        this.cleanNeeded = cleanNeeded;
    }

    public final synchronized boolean isSyncNeeded() {
        return syncNeeded;
    }

    public final synchronized boolean isSyncRunning() {
        return syncRunning;
    }

    public final synchronized void setSyncRunning(boolean syncRunning) {
        this.syncRunning = syncRunning;
    }

    private synchronized boolean isCleanNeeded() {
        return cleanNeeded;
    }

    public static EventsSyncManager getInstance() {
        // Created lazily on first use; this method is not synchronized.
        if (instance == null) {
            instance = new EventsSyncManager();
        }
        return instance;
    }

    public final synchronized void onFetchStart() {
        fetchOrSync();
    }

    /**
     * Logs the analytics event with the given values before requesting the clean.
     */
    public final synchronized void trackAndClean(Object... values) {
        Analytics.trackEvent("106_CleanOldEventsFromServer", values);
        requestClean();
    }

    private synchronized void fetchOrSync() {
        if (isCleanNeeded()) {
            // Nothing on this path clears cleanNeeded, so every fetch start takes this branch
            // while it stays true.
            trackAndClean("clean_reason", "107_FoundCleanNeededOnFetchStarts");
        } else if (isSyncNeeded()) {
            Intent events = new Intent(InviApplication.getInstance(),
                                       EventsApiService.class).setAction(IntentConsts.eventsApiSyncAction);
            InviApplication.getInstance()
                    .startService(events);
        } else {
            setSyncRunning(true);
        }
    }

    private synchronized void requestClean() {
        // For example, while syncNeeded is true the clean action starts the service at once; after
        // takeSyncNeeded has cleared it, the clean is deferred into cleanNeeded.
        if (isSyncNeeded()) {
            Intent events = new Intent(InviApplication.getInstance(),
                                       EventsApiService.class).setAction(IntentConsts.eventsApiCleanAction);
            InviApplication.getInstance()
                    .startService(events);
        } else {
            setCleanNeeded(true);
        }
    }
}
