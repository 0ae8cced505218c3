package com.gallerex.messenger.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.afollestad.materialdialogs.e;
import com.afollestad.materialdialogs.f;
import com.afollestad.materialdialogs.g;
import com.gallerex.messenger.R;

/**
 * The app's dialogs.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Explains that MMS needs the carrier's access point (APN) settings. The positive button runs
     * the callback (the caller resends); the negative one opens the device's APN settings.
     */
    public static void showMmsSettingsDialog(final Context context, final g callback) {
        new f(context)
                .a(R.string.mms_settings_dialog_title)
                .b(R.string.mms_settings_dialog_content)
                .c(R.string.mms_settings_dialog_resend)
                .e(R.string.adjust_your_mms_settings)
                .d(R.string.nevermind)
                .a(new g() {
                    @Override
                    public void a(final e dialog) {
                        callback.a(dialog);
                    }

                    @Override
                    public void b(final e dialog) {
                        try {
                            context.startActivity(new Intent(Settings.ACTION_APN_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException ex) {
                            Logger.warn("DialogUtils", "No APN settings screen: " + ex);
                        }
                    }
                })
                .g();
    }
}
