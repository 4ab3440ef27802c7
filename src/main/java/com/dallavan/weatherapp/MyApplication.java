/*
 * Initializes the AppPreferences singleton at process start, before any activity's onCreate uses
 * it, passing the DEBUG flag along.
 */
package com.dallavan.weatherapp;

import android.app.Application;

import com.dallavan.weatherapp.constants.AppPreferences;

public class MyApplication extends Application {
    public static final boolean DEBUG = true;

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this.getApplicationContext(), DEBUG);
    }
}
