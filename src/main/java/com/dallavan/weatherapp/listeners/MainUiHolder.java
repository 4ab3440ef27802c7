package com.dallavan.weatherapp.listeners;

import java.lang.ref.WeakReference;

/**
 * Holds the main screen's pager so the service handler can tell it that the current location
 * could not be found. Only the latest listener is kept, weakly, so a destroyed screen is not held.
 */
public class MainUiHolder {

    private static final MainUiHolder instance = new MainUiHolder();

    private volatile WeakReference<LocationsListener> listener = new WeakReference<>(null);

    public interface LocationsListener {
        void onLocationError();
    }

    public static MainUiHolder getInstance() {
        return instance;
    }

    public void setListener(LocationsListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Null when no screen has registered or it is gone.
     */
    public LocationsListener getCurrentListener() {
        return listener.get();
    }
}
