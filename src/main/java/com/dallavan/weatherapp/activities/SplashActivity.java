/*
 * Supplies StartActivity's overridable hooks: the splash layout, a request to show an ad using the
 * unit id stored in resources, and the launch of MainActivity as the next screen.
 */
package com.dallavan.weatherapp.activities;

import android.content.Intent;

import com.dallavan.core.StartActivity;
import com.dallavan.weatherapp.MainActivity;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class SplashActivity extends StartActivity{
    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void init() {
        super.init();
    }
    @Override
    protected boolean shouldShowAd() {
        return true;
    }
    @Override
    protected String getAdUnitId() {
        return getString(R.string.full_admob);
    }
    @Override
    protected void startMainActivity() {
        startActivity(new Intent( SplashActivity.this, MainActivity.class));
    }
}
