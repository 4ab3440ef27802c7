package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.cachedTemp;
import static com.dallavan.weatherapp.AppHarness.cachedWeather;
import static com.dallavan.weatherapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.widgets.*;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Jobs 14 and 16: the home-screen widgets, and the service's minute tick. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[]{WeatherWidget4x1.class,
            WeatherWidget4x2.class, WeatherWidget4x3.class, WeatherWidget4x4.class, WeatherWidgetHourly.class,
            WeatherWidgetDaily.class, WeatherWidgetBg1.class, WeatherWidgetBg2.class};
    private static final int[] LAYOUTS = {R.layout.weather_widget_4x1, R.layout.weather_widget_4x2,
            R.layout.weather_widget_4x3, R.layout.weather_widget_4x4, R.layout.weather_widget_hourly,
            R.layout.weather_widget_daily, R.layout.weather_widget_bg_1, R.layout.weather_widget_bg_2};

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHarness.app()));

    @Before
    public void setUp() {
        // A widget shows only what its last update holds, as after a launcher restart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @Test
    public void widgetsDrawWeatherAndButtonsWork() throws Exception {
        // Placed before the app has any weather, they fill in when the app loads it.
        int[] ids = new int[PROVIDERS.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = widgets.createWidget(PROVIDERS[i], LAYOUTS[i]);
        }
        AppHarness.launch();
        String temp = cachedTemp() + "\u00b0C";
        AppHarness.waitFor(() -> Arrays.stream(ids).allMatch(id -> temperature(widgets.getViewFor(id)).startsWith(temp)));
        JSONObject json = cachedWeather();
        JSONObject day = json.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        JSONObject hour = json.getJSONArray("hourly_forecast").getJSONObject(0);
        String dayRow = day.getJSONObject("date").getString("weekday_short") + " "
                + day.getJSONObject("low").getString("celsius") + "\u00b0 | "
                + day.getJSONObject("high").getString("celsius") + "\u00b0";
        String hourRow = hour.getJSONObject("FCTTIME").getString("hour") + ":"
                + hour.getJSONObject("FCTTIME").getString("min") + " "
                + hour.getJSONObject("temp").getString("metric") + "\u00b0";

        AppPreferences.getInstance().putLong("EXTRA_LAST_UPDATED_0", System.currentTimeMillis()); // reloads read the cache
        for (int i = 0; i < ids.length; i++) {
            View v = widgets.getViewFor(ids[i]);
            String name = PROVIDERS[i].getSimpleName();
            if (v.findViewById(R.id.text_daily_1) != null) {
                assertEquals(name, dayRow, text(v, R.id.text_daily_1) + " " + text(v, R.id.text_temp_daily_1));
            }
            if (v.findViewById(R.id.text_hourly_1) != null) {
                assertEquals(name, hourRow, text(v, R.id.text_hourly_1) + " " + text(v, R.id.text_temp_hourly_1));
            }
            if (LAYOUTS[i] != R.layout.weather_widget_hourly && LAYOUTS[i] != R.layout.weather_widget_daily) {
                assertClock(name, v);
            }
            // Reload asks the service for fresh weather; the rest of the widget opens the app.
            click(v, R.id.btn_reload, R.id.iv_sync_widget);
            Intent reload = shadowOf(AppHarness.app()).getNextStartedService();
            assertEquals(name, WeatherService.ACTION_WIDGET, reload.getAction());
            click(v, R.id.layout_widget, R.id.iv_open_app_widget);
            assertEquals(name, MainActivity.class.getName(),
                    shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
        }

        // The minute tick redraws the clocks and keeps the weather.
        tick();
        for (int i = 0; i < ids.length; i++) {
            assertTrue(PROVIDERS[i].getSimpleName(), temperature(widgets.getViewFor(ids[i])).startsWith(temp));
        }
    }

    /** The minute tick reloads the weather only 30 minutes after the last load, and redraws the widgets each time. */
    @Test
    public void minuteTickReloadsEveryThirtyMinutes() throws Exception {
        AppHarness.launch().pause().stop().destroy(); // the app is closed; the service runs on
        String temp = cachedTemp() + "\u00b0C";
        int id = widgets.createWidget(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        AppPreferences prefs = AppPreferences.getInstance();
        long now = System.currentTimeMillis();

        prefs.putLong("EXTRA_LAST_UPDATED_0", 1);
        prefs.putLong("last_time_update", now - 29 * 60000);
        blank(id);
        tick();
        assertEquals(now - 29 * 60000, prefs.getLong("last_time_update", 0));
        assertTrue(temperature(widgets.getViewFor(id)).startsWith(temp));

        prefs.putLong("last_time_update", now - 31 * 60000);
        blank(id);
        tick();
        AppHarness.waitFor(() -> prefs.getLong("EXTRA_LAST_UPDATED_0", 1) >= now);
        assertTrue(prefs.getLong("last_time_update", 0) >= now);
        assertTrue(temperature(widgets.getViewFor(id)).startsWith(cachedTemp() + "\u00b0C"));
    }

    private static void tick() {
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHarness.idle();
    }

    /** The widget as the launcher shows it before any data: the bare layout. */
    private void blank(int id) {
        AppWidgetManager.getInstance(AppHarness.app()).updateAppWidget(id,
                new RemoteViews(AppHarness.app().getPackageName(), R.layout.weather_widget_4x1));
        assertFalse(temperature(widgets.getViewFor(id)).endsWith("\u00b0C"));
    }

    /** The temperature text with its unit, e.g. "5°C". */
    private static String temperature(View v) {
        TextView split = v.findViewById(R.id.tv_temp);
        if (split != null) {
            return split.getText() + text(v, R.id.tv_unit_temp);
        }
        return text(v, R.id.text_temperature);
    }

    /** Time as HH:mm now (or a minute earlier) and a date naming that day's weekday. */
    private static void assertClock(String name, View v) {
        boolean split = v.findViewById(R.id.tv_time) != null;
        String time = text(v, split ? R.id.tv_time : R.id.text_time);
        String date = text(v, split ? R.id.tv_date : R.id.text_date);
        Date now = new Date();
        Date shown = time.equals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)) ? now
                : new Date(now.getTime() - 60000);
        assertEquals(name, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(shown), time);
        assertTrue(name + " " + date, date.startsWith(new SimpleDateFormat("EEE", Locale.getDefault()).format(shown)));
    }

    private static void click(View v, int id, int altId) {
        View b = v.findViewById(id);
        (b != null ? b : v.findViewById(altId)).performClick();
    }
}
