package com.dallavan.weatherapp.constants;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide key/value store over one SharedPreferences file. init runs from the Application
 * and again from the service; both bind the same file of the application context.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "weather_app_prefs";
    private static volatile AppPreferences instance;

    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the application context so no activity or service is held. The debug flag is
     * accepted for the callers but changes nothing here.
     */
    public static synchronized void init(Context context, boolean debug) {
        Context app = context.getApplicationContext();
        instance = new AppPreferences(app != null ? app : context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
