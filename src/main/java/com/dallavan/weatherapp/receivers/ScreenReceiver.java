package com.dallavan.weatherapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.services.WeatherService;

/**
 * Registered by WeatherService while it runs. When the screen goes off or on and the lock-screen
 * option is on, it asks the service to open the lock screen (an ACTION_LOCK_SCREEN without
 * "tab_index").
 */
public class ScreenReceiver extends BroadcastReceiver {

    private final WeatherService service;

    public ScreenReceiver(WeatherService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SCREEN_OFF.equals(action) && !Intent.ACTION_SCREEN_ON.equals(action)) {
            return;
        }
        if (AppPreferences.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false)) {
            Intent lockIntent = new Intent(service, WeatherService.class);
            lockIntent.setAction(WeatherService.ACTION_LOCK_SCREEN);
            service.startService(lockIntent);
        }
    }
}
