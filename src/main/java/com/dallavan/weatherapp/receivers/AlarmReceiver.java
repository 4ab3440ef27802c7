package com.dallavan.weatherapp.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.services.WeatherService;

import java.util.Calendar;

/**
 * The weather-warning alarm: fires at hourOfDay:00 and then every "warning_time_repeat" hours,
 * and asks WeatherService to reload and post the warning. Declared in the manifest.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    private static final long HOUR_MS = 3600L * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logDebug(TAG, "warning alarm fired");
        Intent service = new Intent(context, WeatherService.class);
        service.setAction(WeatherService.ACTION_NOTIFY_WARNING);
        context.startService(service);
    }

    /**
     * Schedules the alarm at the next hourOfDay:00 with the stored repeat interval, and remembers
     * the hour under "alarm_time_of_day" so the settings screen can cancel it later.
     */
    public static void setAlarm(Context context, int hourOfDay) {
        AppPreferences prefs = AppPreferences.getInstance();
        int repeatHours = prefs.getInt("warning_time_repeat", 24);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hourOfDay);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), repeatHours * HOUR_MS,
                buildPendingIntent(context, hourOfDay, repeatHours));
        prefs.putInt("alarm_time_of_day", hourOfDay);
        AppLog.logDebug(TAG, "alarm set at " + hourOfDay + ":00 every " + repeatHours + " h");
    }

    /**
     * Cancels the alarm that setAlarm made for this hour and interval.
     */
    public static void cancelAlarm(Context context, int hourOfDay, int repeatHours) {
        PendingIntent pendingIntent = buildPendingIntent(context, hourOfDay, repeatHours);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        AppLog.logDebug(TAG, "alarm cancelled at " + hourOfDay + ":00 every " + repeatHours + " h");
    }

    /**
     * The request code tells alarms apart by hour (0-23) and interval (up to 24 h), e.g. 7:00
     * every 24 h gives 724.
     */
    private static PendingIntent buildPendingIntent(Context context, int hourOfDay, int repeatHours) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, hourOfDay * 100 + repeatHours, intent, 0);
    }
}
