/*
 * Robolectric tests for the ongoing notification that WeatherService posts under one fixed id. One
 * test reads its collapsed view against the cached current observation and the live IP city, then
 * presses sync and expects the service to be restarted and the notification posted again. The
 * other stores each of the four notification_position values, restarts the notification, and
 * checks the collapsed and expanded layouts and the first expanded row. RemoteViews are inflated
 * into a FrameLayout so their texts can be read like ordinary views.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.cachedWeather;
import static com.dallavan.weatherapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;


/** The ongoing notification, and the style switch it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Every lookup in these tests goes through this id, so a notification posted under another id
     * is never found.
     */
    private static final int ONGOING_ID = 1234;

    /**
     * JUnit makes a new instance for each test, so each test gets this manager and shadow from its
     * own application.
     */
    private final NotificationManager manager =
            (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void showsCurrentWeatherAndSyncReloads() throws Exception {
        AppHarness.launch();
        // The notification appears only after the service has weather, so the test polls instead
        // of reading it right away.
        AppHarness.waitFor(() -> notifications.getNotification(ONGOING_ID) != null);
        JSONObject now = cachedWeather().getJSONObject("current_observation");
        String city = new JSONObject(NetworkUtils.fetchUrl(AppHarness.app().getString(R.string.ip_api)))
                .getString("city");

        View shown = apply(notifications.getNotification(ONGOING_ID).contentView);
        assertEquals(city, text(shown, R.id.tv_name_location));
        // The shown temperature is truncated, with a leading space and a degree sign, so temp_c
        // "14.7" must appear as " 14°".
        assertEquals(" " + (int) Double.parseDouble(now.getString("temp_c")) + "\u00b0",
                text(shown, R.id.tv_weather_temp));
        assertEquals(now.getString("weather"), text(shown, R.id.tv_weather_status));

        // The sync button asks the service to reload, which posts the notification again.
        manager.cancelAll();
        shown.findViewById(R.id.iv_sync).performClick();
        // peek leaves the intent queued, so it is only inspected and the service start is not
        // consumed.
        Intent sent = shadowOf(AppHarness.app()).peekNextStartedService();
        assertNotNull("sync started nothing", sent);
        assertEquals(WeatherService.ACTION_WIDGET, sent.getAction());
        AppHarness.waitFor(() -> notifications.getNotification(ONGOING_ID) != null);
    }

    /** notification_position 0..3 picks layout 1, 2, 3 + daily rows, 3 + hourly rows. */
    @Test
    public void styleSwitchPicksLayoutsAndExpandedRows() throws Exception {
        AppHarness.launch();
        AppHarness.waitFor(() -> notifications.getNotification(ONGOING_ID) != null);
        JSONObject json = cachedWeather();
        JSONObject day = json.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        JSONObject hour = json.getJSONArray("hourly_forecast").getJSONObject(0);
        int[] collapsed = {R.layout.weather_notification_1, R.layout.weather_notification_2,
                R.layout.weather_notification_3, R.layout.weather_notification_3};
        // 0 stands for no expanded view, since styles 0 and 1 leave bigContentView null.
        int[] expanded = {0, 0, R.layout.weather_notification_3_expanded, R.layout.weather_notification_4_expanded};

        for (int pos = 0; pos < 4; pos++) {
            Notification n = applyStyle(pos);
            assertEquals("style " + pos, collapsed[pos], n.contentView.getLayoutId());
            assertEquals("style " + pos, expanded[pos], n.bigContentView == null ? 0 : n.bigContentView.getLayoutId());
            // Only the first expanded row is checked, against index 0 of the daily or hourly
            // array.
            if (pos == 2) {
                View rows = apply(n.bigContentView);
                assertEquals(day.getJSONObject("date").getString("weekday_short") + " "
                        + day.getJSONObject("low").getString("celsius") + "\u00b0 | "
                        + day.getJSONObject("high").getString("celsius") + "\u00b0",
                        text(rows, R.id.text_daily_1) + " " + text(rows, R.id.text_temp_daily_1));
            } else if (pos == 3) {
                View rows = apply(n.bigContentView);
                JSONObject time = hour.getJSONObject("FCTTIME");
                assertEquals(time.getString("hour") + ":" + time.getString("min") + " "
                        + hour.getJSONObject("temp").getString("metric") + "\u00b0",
                        text(rows, R.id.text_hourly_1) + " " + text(rows, R.id.text_temp_hourly_1));
            }
        }
    }

    /** Stores the style and starts the notification as the widgets screen's Apply does. */
    private Notification applyStyle(int position) {
        // The style is stored before the start, because the service reads it when it builds the
        // notification.
        AppPreferences.getInstance().putInt("notification_position", position);
        // Cancelling first ensures the notification read below was posted for this style and not
        // left over from the previous one.
        manager.cancelAll();
        AppHarness.app().startService(new Intent(AppHarness.app(), WeatherService.class)
                .setAction(WeatherService.ACTION_START_NOTIFICATION));
        // Idling runs the service's handling of the start intent before the notification is looked
        // up.
        AppHarness.idle();
        Notification n = notifications.getNotification(ONGOING_ID);
        assertNotNull("style " + position, n);
        return n;
    }

    private static View apply(RemoteViews views) {
        // Inflating with a parent gives the layout its layout params, and the returned view is the
        // inflated content itself.
        return views.apply(AppHarness.app(), new FrameLayout(AppHarness.app()));
    }
}
