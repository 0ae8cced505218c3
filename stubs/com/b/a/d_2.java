// Stand-in for the obfuscated crash-reporting SDK (Crashlytics-like): start, log and logException
// write to the Android log.
package com.b.a;

import android.content.Context;
import android.util.Log;

public final class d_2 {
    private static final String TAG = "CrashReport";

    private d_2() {
    }

    /** Starts crash reporting. */
    public static void a(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    /** Logs a message with an android.util.Log priority. */
    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    /** Records a caught exception. */
    public static void a(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}
