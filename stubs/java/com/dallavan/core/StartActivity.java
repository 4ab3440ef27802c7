/*
 * Stand-in for the maker's splash base class (com.dallavan.core, not available): shows the layout,
 * runs init(), skips the ad step (no ads here), then opens the main screen and finishes.
 */
package com.dallavan.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        init();
        if (shouldShowAd()) {
            // Ad stand-in: the interstitial is never loaded or shown.
            Log.d("StartActivity", "no ad shown for unit " + getAdUnitId());
        }
        startMainActivity();
        finish();
    }

    protected abstract int getLayoutId();

    protected void init() {
    }

    protected boolean shouldShowAd() {
        return false;
    }

    protected String getAdUnitId() {
        return null;
    }

    protected abstract void startMainActivity();
}
