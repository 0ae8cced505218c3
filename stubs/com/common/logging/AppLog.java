// Stand-in for an outside logging facade (com.common.logging.AppLog), with only the members the
// code calls; it hands on to android.util.Log.
package com.common.logging;

import android.util.Log;

public final class AppLog {

    private static final String TAG = "AppLog";

    private AppLog() {
    }

    /** Logs the message at error level. */
    public static void error(String message) {
        Log.e(TAG, message);
    }
}
