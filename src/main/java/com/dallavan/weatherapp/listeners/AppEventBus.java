package com.dallavan.weatherapp.listeners;

import java.lang.ref.WeakReference;

/**
 * Hands the location store registered by the main pager to the location editor. The latest
 * registration wins; it is held weakly, so a destroyed pager is not kept alive.
 */
public class AppEventBus {

    private static final AppEventBus instance = new AppEventBus();

    private volatile WeakReference<LocationErrorListener> store = new WeakReference<>(null);

    public static AppEventBus getInstance() {
        return instance;
    }

    public void register(LocationErrorListener store) {
        this.store = new WeakReference<>(store);
    }

    /**
     * Null when no pager is alive.
     */
    public LocationErrorListener getLocationStore() {
        return store.get();
    }
}
