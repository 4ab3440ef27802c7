/*
 * Holds string-keyed LocationListener2 callbacks in one map behind a lazily created shared
 * instance, so callers add, fetch and remove listeners by key.
 */
package com.dallavan.weatherapp.services;

import com.dallavan.weatherapp.constants.AppLog;

import java.util.HashMap;
import java.util.Map;

public class WeatherListenerRegistry {
    private static WeatherListenerRegistry instance;
    private Map<String, WeatherService.LocationListener2> listeners;

    public WeatherListenerRegistry() {
        listeners = new HashMap<>();
    }

    public static WeatherListenerRegistry getInstance() {
        if (instance == null) {
            instance = new WeatherListenerRegistry();
        }

        return instance;
    }

    public void addListener(WeatherService.LocationListener2 listener, String key) {
        AppLog.logDebug("listen: " + listener + ", at index: " + key);
        // Adding under a key already in use replaces the earlier listener.
        listeners.put(key, listener);
    }

    public WeatherService.LocationListener2 getListener(String key) {
        // Returns null when no listener is stored under the key.
        return listeners.get(key);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }
}
