package com.gallerex.messenger.utils;

import android.util.Log;

/**
 * The app's analytics facade: events and their key/value pairs are written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Logs an event with optional key/value pairs (key, value, key, value...).
     */
    public static void logEvent(String event, Object... keyValuePairs) {
        StringBuilder sb = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            sb.append(i == 0 ? " {" : ", ").append(keyValuePairs[i]).append('=').append(keyValuePairs[i + 1]);
        }
        if (keyValuePairs.length > 1) {
            sb.append('}');
        }
        Log.i(TAG, sb.toString());
    }

    public static void logEventWithValue(String event, String key, long value) {
        logEvent(event, key, value);
    }

    public static void trackEvent(String event, Object... keyValuePairs) {
        logEvent(event, keyValuePairs);
    }

    public static void track(String event, Object... keyValuePairs) {
        logEvent(event, keyValuePairs);
    }
}
