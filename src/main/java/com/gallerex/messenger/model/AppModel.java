/*
 * Holds app-wide settings in static fields. The static block gives inputType a default before
 * loadSettings runs. loadSettings reads the notification sound and username from the default
 * shared preferences and picks inputType from InputTypeFlags by the stored index.
 */
package com.gallerex.messenger.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.NotificationUtils;

public class AppModel {

    public static boolean enabled = true;
    public static int inputType;
    public static int previewPlaceholderColor;
    public static String username = null;
    public static String token = null;
    public static Uri notificationSound;

    public static boolean debugMode = false;

    static {
        // These bits match flags[2], so loading index 2 leaves inputType unchanged.
        inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;           // this is for default input type
    }

    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUri = prefs.getString("notificationSound", null);
        // The stored string, which is null when unset, is turned into a Uri by NotificationUtils.
        notificationSound = NotificationUtils.getNotificationUri(soundUri);

        String inputSettingStr = Settings.inputTypeSetting.get();
        // A missing or non-numeric setting makes Integer.valueOf throw NumberFormatException, even
        // for null; the error is logged and index 0 is used.
        int inputSetting = 0;
        try {
            inputSetting = Integer.valueOf(inputSettingStr);
        } catch (NumberFormatException e) {
            Logger.error("AppModel", e);
        }
        // Only 0, 1 and 2 index the array; for example, "1" selects the long-message multi-line
        // flags.
        inputType = InputTypeFlags.flags[inputSetting];

        username = prefs.getString("username", null);
    }

    public static class InputTypeFlags {
        /**
         * Index 0 is short-message multi-line, 1 is long-message multi-line and 2 is plain
         * single-line text, all with sentence caps and auto-correct.
         */
        public static final int[] flags = {
            InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        };
    }
}
