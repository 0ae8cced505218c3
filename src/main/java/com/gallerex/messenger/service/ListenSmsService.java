package com.gallerex.messenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;

import com.gallerex.messenger.receivers.SmsReceiver;

/**
 * Keeps an SmsReceiver registered for the service's lifetime. It is registered in onCreate and
 * unregistered in onDestroy.
 */
public class ListenSmsService extends Service {

    private SmsReceiver smsReceiver;
    private IntentFilter intentFilter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        smsReceiver = new SmsReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Highest priority puts this receiver first among ordered receivers of SMS_RECEIVED.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, intentFilter);
        // watch the system SMS/MMS stores for messages sent outside the app
        startService(new Intent(this, SmsMmsListenerService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(smsReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    public static void startListening(Context ctx) {
        // Calls made while the service runs reuse the instance, so the receiver is registered only
        // once.
        ctx.startService(new Intent(ctx, ListenSmsService.class));
    }
}
