package com.gallerex.messenger.utils;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log. The short and long names of each level are the
 * same call.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void log(String tag, Throwable error) {
        error(tag, error);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Throwable error) {
        Log.e(tag, String.valueOf(error), error);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e(String tag, Throwable error) {
        error(tag, error);
    }

    public static void e(String tag, String message, Throwable error) {
        error(tag, message, error);
    }

    public static void logError(String tag, Throwable error) {
        error(tag, error);
    }

    public static void logException(String tag, Throwable error) {
        error(tag, error);
    }
}
