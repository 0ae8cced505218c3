// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics): start, log
// and logException write to the Android log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "CrashReport";

    private Crashlytics() {
    }

    /** Starts crash reporting. */
    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    /** Logs a message with an android.util.Log priority. */
    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    /** Records a caught exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}
