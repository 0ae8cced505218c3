/*
 * Answers device queries: a cached ANDROID_ID, the model, a language-country tag, the app's memory
 * class with a 16 MB floor, and whether the app is the default SMS app. Before KitKat the platform
 * has no default SMS package, so that check returns true there.
 */
package com.gallerex.messenger.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.gallerex.messenger.InviApplication;

import java.util.Locale;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();
    private static String androidId = null;

    public static String getAndroidId() {

        // The first call reads and caches the value; a null result is read again on the next call.
        if (androidId == null) {
            androidId = Settings.Secure.getString(InviApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger.d(TAG, "androidID=" + androidId);
        }
        return androidId;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getLocale() {
        // Yields a tag such as "en-US". An empty country leaves a trailing "-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }


    public static int getMemoryClassMb() {
        ActivityManager activityManager = (ActivityManager) InviApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int result = activityManager.getMemoryClass();
        // Values below 16 are raised to 16; for example, a reported 12 returns 16.
        return result < 16 ? 16 : result;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isDefaultSmsApp(Context context) {
        if (!isKitKatOrLater()) {
            return true;
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

}
