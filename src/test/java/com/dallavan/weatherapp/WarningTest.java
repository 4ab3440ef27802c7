package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.cachedTemp;
import static com.dallavan.weatherapp.AppHarness.cachedWeather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.receivers.AlarmReceiver;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.concurrent.Callable;


/** The temperature warning, and the alert thresholds on the strip and in the warning. */
@RunWith(RobolectricTestRunner.class)
public class WarningTest {
    private static final int WARNING_ID = 1223;

    private final NotificationManager manager =
            (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Test
    public void alarmPostsWarningListingMetRules() throws Exception {
        AppHarness.launch();
        int temp = cachedTemp();
        thresholds(temp, temp - 1, temp); // coat and high met, low not
        fireWarningAlarm();
        Notification n = shadowOf(manager).getNotification(WARNING_ID);
        assertEquals(text(R.string.msg_need_coat) + "\n" + text(R.string.msg_high_temperature),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Each rule on both sides of its threshold, and a rule switched off, on page 0's strip and in the warning. */
    @Test
    public void thresholdsDecideStripAndWarning() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View page = main.findViewById(R.id.main_container);
        int temp = cachedTemp();

        thresholds(temp, temp - 1, temp); // coat <= and high >= met at the threshold; low not
        fireWarningAlarm();
        assertStrip(page, View.VISIBLE, View.GONE, View.VISIBLE);

        thresholds(temp - 1, temp, temp + 1); // only low met
        fireWarningAlarm();
        assertStrip(page, View.GONE, View.VISIBLE, View.GONE);
        assertEquals(text(R.string.msg_low_temperature), shadowOf(manager).getNotification(WARNING_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        prefs.putBoolean("enable_low_temp", false); // the only met rule is off: no strip, no warning
        fireWarningAlarm();
        assertStrip(page, View.GONE, View.GONE, View.GONE);
        assertEquals(View.GONE, page.findViewById(R.id.ll_warning).getVisibility());
        assertNull(shadowOf(manager).getNotification(WARNING_ID));
    }

    /** A feed with no current temperature: "--" on the page, the strip as it was and no warning. */
    @Test
    public void noTemperatureLeavesTheWarningsAsTheyWere() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View page = main.findViewById(R.id.main_container);
        int temp = cachedTemp();
        thresholds(temp, temp - 1, temp);
        fireWarningAlarm();
        JSONObject json = cachedWeather();
        json.getJSONObject("current_observation").put("temp_c", "N/A");
        FileUtils.writeFile(main, new File(main.getCacheDir(), "LoadWeatherInfoAsync.json").getPath(), json.toString());
        prefs.putLong("last_time_update", 0);
        fireWarningAlarm(() -> prefs.getLong("last_time_update", 0) > 0);
        assertEquals("--", AppHarness.text(page, R.id.tv_temp));
        assertStrip(page, View.VISIBLE, View.GONE, View.VISIBLE);
        assertNull(shadowOf(manager).getNotification(WARNING_ID));
    }

    private void thresholds(int coat, int low, int high) {
        prefs.putInt("value_coat_temp", coat);
        prefs.putInt("value_low_temp", low);
        prefs.putInt("value_high_temp", high);
    }

    /** Fires the warning alarm the service scheduled, and waits until the reload has checked the rules. */
    private void fireWarningAlarm() {
        fireWarningAlarm(() -> prefs.getLong("time_notify_warning", 1) == 0);
    }

    private void fireWarningAlarm(Callable<Boolean> reloaded) {
        manager.cancelAll();
        // A load stamped now reads the cache, so the temperature stays the one the thresholds were set from.
        prefs.putLong("EXTRA_LAST_UPDATED_0", System.currentTimeMillis());
        prefs.putLong("time_notify_warning", 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        AppHarness.waitFor(reloaded);
        AppHarness.idle();
    }

    private static void assertStrip(View page, int coat, int low, int high) {
        assertEquals("coat", coat, page.findViewById(R.id.need_coat).getVisibility());
        assertEquals("low", low, page.findViewById(R.id.low_temp_warning).getVisibility());
        assertEquals("high", high, page.findViewById(R.id.high_temp_warning).getVisibility());
    }

    private static String text(int id) {
        return AppHarness.app().getString(id);
    }
}
