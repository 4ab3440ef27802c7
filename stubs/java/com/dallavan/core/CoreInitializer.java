/*
 * Stand-in for the maker's library start-up (ads SDK and the like; com.dallavan.core, not available):
 * there is nothing to start, so it only keeps the application context.
 */
package com.dallavan.core;

import android.content.Context;

public class CoreInitializer {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
