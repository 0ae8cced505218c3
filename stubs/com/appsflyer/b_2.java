// Stand-in for the obfuscated AppsFlyer attribution SDK entry point (com.appsflyer.AppsFlyerLib):
// starting the tracking only logs.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class b_2 {

    private b_2() {
    }

    /** Starts attribution tracking for the app. */
    public static void a(Context context) {
        Log.i("AppsFlyer", "tracking started for " + context.getPackageName());
    }
}
