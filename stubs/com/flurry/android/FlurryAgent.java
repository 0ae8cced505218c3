// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): initializing only logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i("FlurryAgent", "init for " + context.getPackageName());
    }
}
