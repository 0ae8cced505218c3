// Stand-in for the AppsFlyer attribution SDK entry point (com.appsflyer.AppsFlyerLib):
// starting the tracking only logs.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    /** Starts attribution tracking for the app. */
    public static void sendTracking(Context context) {
        Log.i("AppsFlyer", "tracking started for " + context.getPackageName());
    }
}
