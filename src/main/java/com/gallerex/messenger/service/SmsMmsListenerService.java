package com.gallerex.messenger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.gallerex.messenger.db.OutgoingSmsUris;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.uris.MmsUris;

public class SmsMmsListenerService extends Service {

    /**
     * Set in the constructor and never cleared, so this is the last constructed instance, or null
     * before any exists.
     */
    private static SmsMmsListenerService instance;

    public static SmsMmsListenerService getInstance() {
        return instance;
    }

    private OutgoingSmsObserver outgoingSmsObserver;
    public MmsObserver mmsObserver;

    private AlarmManager alarmManager;

    public boolean observing;

    public SmsMmsListenerService() {
        super();
        SmsMmsListenerService.instance = this;
    }

    public static final String getTag() {
        return SmsMmsListenerService.class.getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The guard keeps repeated start commands from registering a second pair of observers.
        if (!observing) {
            registerObservers();
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (observing) {
            // save the last id of the most recent outgoing message; saved before the worker is
            // interrupted and the observers are unregistered
            Settings.lastOutgoingSmsId.set(outgoingSmsObserver.lastSmsId);
            outgoingSmsObserver.worker.interrupt();
            mmsObserver.stop();

            getContentResolver().unregisterContentObserver(outgoingSmsObserver);
            getContentResolver().unregisterContentObserver(mmsObserver);

            observing = false;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // restart the service one second later
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, SmsMmsListenerService.class), 0);
        if (alarmManager == null)
            alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000, pendingIntent);
    }

    public final void registerObservers() {

        this.observing = true;

        com.android.mms.util.DownloadManager.init(this);

        outgoingSmsObserver = new OutgoingSmsObserver(getContentResolver(), new Handler());
        mmsObserver = new MmsObserver(getBaseContext(), getContentResolver(), new Handler());

        // Each observer handles the current state once right away, rather than waiting for the
        // first change.
        outgoingSmsObserver.onChange(true);
        mmsObserver.onChange(true);

        getContentResolver().registerContentObserver(OutgoingSmsUris.CONTENT_URI, true, outgoingSmsObserver);
        getContentResolver().registerContentObserver(MmsUris.CONTENT_URI, true, mmsObserver);

    }

    public final OutgoingSmsObserver getOutgoingSmsObserver() {
        // Registers on demand, so the observer is never returned before registration.
        if (!this.observing) {
            registerObservers();
        }
        return this.outgoingSmsObserver;
    }

}
