package com.gallerex.messenger.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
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
    public static void showMmsSettingsDialog(final Context context, final MaterialDialog.ButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.mms_settings_dialog_title)
                .content(R.string.mms_settings_dialog_content)
                .positiveText(R.string.mms_settings_dialog_resend)
                .negativeText(R.string.adjust_your_mms_settings)
                .neutralText(R.string.nevermind)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        callback.onPositive(dialog);
                    }

                    @Override
                    public void onNegative(final MaterialDialog dialog) {
                        try {
                            context.startActivity(new Intent(Settings.ACTION_APN_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException ex) {
                            Logger.warn("DialogUtils", "No APN settings screen: " + ex);
                        }
                    }
                })
                .show();
    }
}
