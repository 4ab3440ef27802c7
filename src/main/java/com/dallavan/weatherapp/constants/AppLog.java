package com.dallavan.weatherapp.constants;

import android.util.Log;

/**
 * Static logging through android.util.Log. Null tags and messages are logged as text, since
 * Log rejects a null message.
 */
public class AppLog {

    private static final String TAG = "WeatherApp";

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag != null ? tag : TAG, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag != null ? tag : TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
