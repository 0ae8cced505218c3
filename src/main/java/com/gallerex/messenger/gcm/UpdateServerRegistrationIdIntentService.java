/*
 * Sends the device's push token to the session endpoint and retries with a growing delay until
 * that succeeds. register stores a token as pending and starts the service with a 3000 ms delay
 * value. onHandleIntent uses the pending token or asks the push service for one, and posts it
 * unless it equals the last registered token. On success the token moves from pending to
 * registered. On failure an alarm restarts the service after the current delay, carrying double
 * that delay.
 */
package com.gallerex.messenger.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.comm.NoCredentialsException;
import com.gallerex.messenger.comm.ServerHttpRequest;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.utils.Logger;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServerRegistrationIdIntentService
        extends IntentService {
    /**
     * Thirty minutes in milliseconds, which is 1,800,000.
     */
    private static final int MAX_BACKOFF =
            (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    public static void register(Context context, String registrationId) {
        if (registrationId != null) {
            // A null argument leaves any earlier pending token in place, and onHandleIntent then
            // falls back to asking the push service.
            Settings.pushTokenToRegister.set(registrationId);
        }
        context.startService(createIntent(context, 3000));
    }

    private static Intent createIntent(Context context, int backOff) {
        // Doubling from 3000 runs 6000, 12000 and so on up to 1,536,000; the next value,
        // 3,072,000, is at least MAX_BACKOFF, so the delay drops back to 3000.
        if (backOff >= MAX_BACKOFF) backOff = 3000; // reset backoff to 3 seconds

        Intent intent = new Intent(context, UpdateServerRegistrationIdIntentService.class);
        intent.putExtra("backOff", backOff);
        return intent;
    }

    public UpdateServerRegistrationIdIntentService() {
        super("UpdateServerRegistrationIdIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String registrationId = Settings.pushTokenToRegister.get();
        // A pending token takes precedence over a freshly fetched one.
        if (registrationId == null) registrationId = getPushToken();
        if (registrationId == null) {
            Logger.debug("UpdateServerRegistrationIdIntentService", "Device already registered on server. Nothing to do.");
            return;
        }
        if (updateDeviceRegistration(registrationId)) {
            Logger.debug("UpdateServerRegistrationIdIntentService", "Device registered on server successfully");
            // The pending token is cleared only after success, so a failed run still finds it on
            // the retry.
            Settings.pushTokenToRegister.clear();
            Settings.registeredPushToken.set(registrationId);
        } else {
            // The delay comes from the intent that started this run; it is 3000 when the extra is
            // missing.
            int backOff = intent.getIntExtra("backOff", 3000);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, and setting an alarm for the same PendingIntent replaces the earlier one, so
            // only one retry waits at a time.
            PendingIntent pending = PendingIntent.getService(this, 0,
                    createIntent(this, backOff * 2),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // A wall-clock alarm that can wake the device when it fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backOff, pending);
        }
    }

    /**
     * The token the push service holds for this device, or null when it can't give one.
     */
    private String getPushToken() {
        try {
            return InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            Logger.warn("UpdateServerRegistrationIdIntentService", "No push token: " + e.getMessage());
            return null;
        }
    }

    private static boolean updateDeviceRegistration(String registrationId) {
        Logger.debug("UpdateServerRegistrationIdIntentService", "updateDeviceRegistration: " + registrationId);
        try {
            // A token equal to the one already registered counts as success without any network
            // call.
            if (!registrationId.equals(Settings.registeredPushToken.get())) {
                JSONObject data = new JSONObject();
                data.put("pushToken", registrationId);
                ServerHttpRequest request = InviApplication.getInstance().requestFactory
                        .post("https://sessions-api.chat-service.example/v3/session", data.toString())
                        .useDefaultCredentials();
                // Success needs both execute() returning true and a status from 200 to 299.
                return request.execute() && request.statusCode >= 200 && request.statusCode < 300;
            }
            return true;
        } catch (NoCredentialsException e) {
            Logger.warn("UpdateServerRegistrationIdIntentService", "No user credentials yet");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
