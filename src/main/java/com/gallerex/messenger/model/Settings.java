package com.gallerex.messenger.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gallerex.messenger.InviApplication;

/**
 * The app's persisted settings, kept in the default shared preferences. Each field is a typed entry
 * with get(), set(value) and clear(); a cleared or never set entry gives its default.
 */
public class Settings {

    /** Preference key of the current user's id (AppModel reads the same key). */
    private static final String USER_ID_KEY = "username";

    // the current user's id
    public static final StringEntry userId = new StringEntry(USER_ID_KEY, null);
    public static final Account account = new Account();

    // registration
    public static final BooleanEntry registered = new BooleanEntry("registered", false);
    public static final BooleanEntry smsConfirmationPending = new BooleanEntry("smsConfirmationPending", false);
    public static final StringEntry firstName = new StringEntry("firstName", null);
    public static final StringEntry lastName = new StringEntry("lastName", null);
    public static final StringEntry phone = new StringEntry("phone", null);
    public static final StringEntry fullPhoneNumber = new StringEntry("fullPhoneNumber", null);
    public static final StringEntry countryCode = new StringEntry("countryCode", null);
    public static final StringEntry displayPhoneNumber = new StringEntry("displayPhoneNumber", null);

    // start and upgrade
    public static final IntEntry appVersion = new IntEntry("appVersion", 0);
    public static final BooleanEntry firstLaunchCompleted = new BooleanEntry("firstLaunchCompleted", false);
    public static final BooleanEntry bootstrap = new BooleanEntry("bootstrap", true);
    public static final Switch BOOT_STATE = new Switch("BOOT_STATE", false);

    // contacts
    public static final BooleanEntry contactsSynced = new BooleanEntry("contactsSynced", false);
    public static final BooleanEntry addressBookUploaded = new BooleanEntry("addressBookUploaded", false);
    public static final BooleanEntry phoneNumbersUploaded = new BooleanEntry("phoneNumbersUploaded", false);
    public static final BooleanEntry showWelcomeMessages = new BooleanEntry("showWelcomeMessages", true);

    // SMS and MMS
    public static final BooleanEntry smsImportAllowed = new BooleanEntry("smsImportAllowed", false);
    public static final BooleanEntry smsImportDone = new BooleanEntry("smsImportDone", false);
    public static final BooleanEntry smsNotifications = new BooleanEntry("smsNotifications", true);
    public static final BooleanEntry smartSmsEnabled = new BooleanEntry("smartSmsEnabled", false);
    public static final BooleanEntry mmsDisabled = new BooleanEntry("mmsDisabled", false);
    public static final LongEntry lastOutgoingSmsId = new LongEntry("lastOutgoingSmsId", -1L);

    // push
    public static final StringEntry pushTokenToRegister = new StringEntry("pushTokenToRegister", null);
    public static final StringEntry registeredPushToken = new StringEntry("registeredPushToken", null);

    // chat input, camera, notifications
    public static final StringEntry inputTypeSetting = new StringEntry("inputTypeSetting", "0");
    public static final BooleanEntry emojiBelowInput = new BooleanEntry("emojiBelowInput", false);
    public static final StringEntry flashMode = new StringEntry("flashMode", "auto");
    public static final Switch SENT_SOUND = new Switch("SENT_SOUND", true);
    public static final Switch VIBRATE = new Switch("VIBRATE", true);

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance());
    }

    /** A stored value under one key. */
    public static abstract class Entry<T> {
        protected final String key;
        protected final T defaultValue;

        Entry(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public T get() {
            SharedPreferences prefs = preferences();
            return prefs.contains(key) ? read(prefs) : defaultValue;
        }

        public void set(T value) {
            if (value == null) {
                clear();
                return;
            }
            SharedPreferences.Editor editor = preferences().edit();
            write(editor, value);
            editor.commit();
        }

        public void clear() {
            preferences().edit().remove(key).commit();
        }

        abstract T read(SharedPreferences prefs);

        abstract void write(SharedPreferences.Editor editor, T value);
    }

    public static class StringEntry extends Entry<String> {
        StringEntry(String key, String defaultValue) {
            super(key, defaultValue);
        }

        @Override
        String read(SharedPreferences prefs) {
            return prefs.getString(key, defaultValue);
        }

        @Override
        void write(SharedPreferences.Editor editor, String value) {
            editor.putString(key, value);
        }
    }

    public static class BooleanEntry extends Entry<Boolean> {
        BooleanEntry(String key, boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override
        Boolean read(SharedPreferences prefs) {
            return prefs.getBoolean(key, defaultValue);
        }

        @Override
        void write(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(key, value);
        }
    }

    public static class IntEntry extends Entry<Integer> {
        IntEntry(String key, int defaultValue) {
            super(key, defaultValue);
        }

        @Override
        Integer read(SharedPreferences prefs) {
            return prefs.getInt(key, defaultValue);
        }

        @Override
        void write(SharedPreferences.Editor editor, Integer value) {
            editor.putInt(key, value);
        }
    }

    public static class LongEntry extends Entry<Long> {
        LongEntry(String key, long defaultValue) {
            super(key, defaultValue);
        }

        @Override
        Long read(SharedPreferences prefs) {
            return prefs.getLong(key, defaultValue);
        }

        @Override
        void write(SharedPreferences.Editor editor, Long value) {
            editor.putLong(key, value);
        }
    }

    /** An on/off setting. */
    public static class Switch extends BooleanEntry {
        Switch(String key, boolean defaultValue) {
            super(key, defaultValue);
        }

        public boolean isEnabled() {
            return get();
        }
    }

    /** The current user's account, read from the stored user id. */
    public static class Account {
        public String getUsername() {
            return userId.get();
        }
    }
}
