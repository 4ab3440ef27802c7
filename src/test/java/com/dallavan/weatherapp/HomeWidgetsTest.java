/*
 * Places each widget provider with its layout through Robolectric's widget manager shadow,
 * launches the app, and checks what every widget draws against the cached weather JSON and
 * preferences that AppHarness exposes. Expected content is built per layout as pairs of view id
 * and value, where a SimpleDateFormat value is formatted with the moment the widget's clock shows.
 * Clicks on the reload and body views are checked to start WeatherService with ACTION_WIDGET and
 * to open MainActivity. A second test sends minute ticks with last_time_update set 29 and then 31
 * minutes back to check when the service reloads weather.
 */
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

import org.json.JSONArray;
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

/** The home-screen widgets, and the service's minute tick. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {
    /**
     * Kept in step with LAYOUTS: provider i is placed with layout i, and shows[i] in the first
     * test describes the same widget.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] PROVIDERS = new Class[]{WeatherWidget4x1.class,
            WeatherWidget4x2.class, WeatherWidget4x3.class, WeatherWidget4x4.class, WeatherWidgetHourly.class,
            WeatherWidgetDaily.class, WeatherWidgetBg1.class, WeatherWidgetBg2.class};
    /**
     * Same order as PROVIDERS; the hourly and daily layouts are the two without a clock to check.
     */
    private static final int[] LAYOUTS = {R.layout.weather_widget_4x1, R.layout.weather_widget_4x2,
            R.layout.weather_widget_4x3, R.layout.weather_widget_4x4, R.layout.weather_widget_hourly,
            R.layout.weather_widget_daily, R.layout.weather_widget_bg_1, R.layout.weather_widget_bg_2};

    /**
     * Shadow of the app's widget manager, used to place widgets and to read back the views their
     * updates built.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHarness.app()));

    @Before
    public void setUp() {
        // A widget shows only what its last update holds, as after a launcher restart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * Checks every widget's texts, clock, reload and open-app clicks, then that a minute tick
     * keeps the temperature on all of them.
     */
    @Test
    public void widgetsDrawWeatherAndButtonsWork() throws Exception {
        // Placed before the app has any weather, they fill in when the app loads it.
        int[] ids = new int[PROVIDERS.length];
        // createWidget returns the new widget's id, so ids[i] belongs to PROVIDERS[i].
        for (int i = 0; i < ids.length; i++) {
            ids[i] = widgets.createWidget(PROVIDERS[i], LAYOUTS[i]);
        }
        MainActivity main = AppHarness.launch().get();
        // The cached temperature followed by a degree sign and C, e.g. 5 gives "5°C"; startsWith
        // leaves room for text after it, such as " - " and the city in WeatherWidgetBg1.
        String temp = cachedTemp() + "\u00b0C";
        // Waits on all widgets together, since they are filled when the app loads weather, not
        // when placed.
        AppHarness.waitFor(() -> Arrays.stream(ids).allMatch(id -> temperature(widgets.getViewFor(id)).startsWith(temp)));
        JSONObject json = cachedWeather();
        // Day 0 of the simple forecast supplies today's low and high in Celsius.
        JSONObject day = json.getJSONObject("forecast").getJSONObject("simpleforecast")
                .getJSONArray("forecastday").getJSONObject(0);
        String low = day.getJSONObject("low").getString("celsius") + "\u00b0";
        String high = day.getJSONObject("high").getString("celsius") + "\u00b0";
        String condition = json.getJSONObject("current_observation").getString("weather");
        // The place title main shows; some layouts expect it, while others expect
        // current_city_name from preferences.
        String place = text(main.getWindow().getDecorView(), R.id.title_location);
        String city = AppPreferences.getInstance().getString("current_city_name", "");
        Object[] hourly = rows(json, true);
        Object[] daily = rows(json, false);
        // Each kind shows its own layout's fields: view id, then its text (or the date format it shows).
        Object[][] shows = {
                {R.id.text_date, date("EEE, MMM dd' | " + city.replace("'", "''") + "'"), R.id.text_temperature, temp, R.id.text_weather, condition},
                {R.id.text_date, date("EEEE, MMMM dd"), R.id.text_location, city, R.id.text_temperature, temp, R.id.text_weather, condition},
                {R.id.tv_name_location, place, R.id.tv_date, date("EEE, dd/MM/yyyy"), R.id.tv_max_temp, main.getString(R.string.high) + " " + high,
                        R.id.tv_min_temp, main.getString(R.string.low) + " " + low, R.id.tv_wea_status, condition},
                concat(new Object[]{R.id.text_location, place, R.id.text_date, date("EEE, MMM dd, yyyy"), R.id.text_weather, condition}, hourly, daily),
                concat(new Object[]{R.id.text_location, place, R.id.text_temperature, temp}, hourly),
                concat(new Object[]{R.id.text_location, place, R.id.text_temperature, temp}, daily),
                {R.id.text_date, date("EEEE, MMMM dd"), R.id.text_temperature, temp + " - " + city, R.id.text_weather, condition,
                        R.id.text_temp_max_min, low + " / " + high},
                {R.id.text_date, date("EEEE"), R.id.text_day, date("MMMM dd"), R.id.text_location, city, R.id.text_temperature, temp,
                        R.id.text_weather, condition}};

        AppPreferences.getInstance().putLong("EXTRA_LAST_UPDATED_0", System.currentTimeMillis()); // reloads read the cache
        // For each widget: compare every id and value pair, then try the reload and open-app
        // clicks.
        for (int i = 0; i < ids.length; i++) {
            View v = widgets.getViewFor(ids[i]);
            String name = PROVIDERS[i].getSimpleName();
            // The hourly and daily layouts carry no clock, so shown stays null; their expected
            // lists hold only strings, so it is never formatted.
            Date shown = LAYOUTS[i] == R.layout.weather_widget_hourly || LAYOUTS[i] == R.layout.weather_widget_daily
                    ? null : assertClock(name, v);
            // Steps by two over view id and expected value pairs.
            for (int k = 0; k < shows[i].length; k += 2) {
                Object want = shows[i][k + 1];
                // A date format is applied to the clock's moment, so a minute rolling over between
                // drawing and checking cannot make the date disagree.
                assertEquals(name, want instanceof SimpleDateFormat ? ((SimpleDateFormat) want).format(shown) : want,
                        text(v, (Integer) shows[i][k]));
            }
            // Reload asks the service for fresh weather; the rest of the widget opens the app.
            click(v, R.id.btn_reload, R.id.iv_sync_widget);
            // Takes the intent off the shadow's queue of started services, so each widget is
            // checked against its own reload.
            Intent reload = shadowOf(AppHarness.app()).getNextStartedService();
            assertEquals(name, WeatherService.ACTION_WIDGET, reload.getAction());
            // Likewise the body is layout_widget or iv_open_app_widget, and the started activity
            // is taken off the queue.
            click(v, R.id.layout_widget, R.id.iv_open_app_widget);
            assertEquals(name, MainActivity.class.getName(),
                    shadowOf(AppHarness.app()).getNextStartedActivity().getComponent().getClassName());
        }

        // The minute tick redraws the clocks and keeps the weather.
        tick();
        // After the tick every widget still starts with the same temperature.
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

        // A stamp of 1 is far older than now, so the wait below can tell a new load by the stamp
        // reaching now.
        prefs.putLong("EXTRA_LAST_UPDATED_0", 1);
        // 29 minutes back is inside the 30-minute window, so this tick must not reload.
        prefs.putLong("last_time_update", now - 29 * 60000);
        // The bare layout goes on first, so a temperature shown afterwards proves the tick redrew
        // the widget.
        blank(id);
        tick();
        // last_time_update left as it was shows that no reload happened.
        assertEquals(now - 29 * 60000, prefs.getLong("last_time_update", 0));
        assertTrue(temperature(widgets.getViewFor(id)).startsWith(temp));

        // 31 minutes back is past the window, so this tick must reload.
        prefs.putLong("last_time_update", now - 31 * 60000);
        blank(id);
        tick();
        // The load runs in the background; waits until place 0's stamp is at least the time taken
        // at the start.
        AppHarness.waitFor(() -> prefs.getLong("EXTRA_LAST_UPDATED_0", 1) >= now);
        assertTrue(prefs.getLong("last_time_update", 0) >= now);
        // cachedTemp is read again, since the reload may have replaced the cached weather.
        assertTrue(temperature(widgets.getViewFor(id)).startsWith(cachedTemp() + "\u00b0C"));
    }

    private static void tick() {
        // The system's minute broadcast, which the service's minute tick answers.
        AppHarness.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHarness.idle();
    }

    /** The widget as the launcher shows it before any data: the bare layout. */
    private void blank(int id) {
        // Replaces the widget's views with the bare layout; with views recreated on every update,
        // what is shown holds nothing from earlier updates.
        AppWidgetManager.getInstance(AppHarness.app()).updateAppWidget(id,
                new RemoteViews(AppHarness.app().getPackageName(), R.layout.weather_widget_4x1));
        // Guards the later check: the bare layout must not already show a Celsius temperature.
        assertFalse(temperature(widgets.getViewFor(id)).endsWith("\u00b0C"));
    }

    /** The temperature text with its unit, e.g. "5°C". */
    private static String temperature(View v) {
        // Some layouts split the number (tv_temp) from its unit (tv_unit_temp); the rest have a
        // single text_temperature.
        TextView split = v.findViewById(R.id.tv_temp);
        if (split != null) {
            return split.getText() + text(v, R.id.tv_unit_temp);
        }
        return text(v, R.id.text_temperature);
    }

    /** Checks the time is HH:mm now (or a minute earlier) and returns the moment it shows. */
    private static Date assertClock(String name, View v) {
        // The clock is tv_time or text_time, depending on the layout.
        String time = text(v, v.findViewById(R.id.tv_time) != null ? R.id.tv_time : R.id.text_time);
        Date now = new Date();
        // If the text is not now's HH:mm the minute may have rolled over after drawing, so one
        // minute earlier is tried: 10:41 shown and checked at 10:42:01 passes.
        Date shown = time.equals(date("HH:mm").format(now)) ? now
                : new Date(now.getTime() - 60000);
        assertEquals(name, date("HH:mm").format(shown), time);
        return shown;
    }

    /** The five hourly or daily rows of the cached weather: each row's time or day view and text, then its temperature's. */
    private static Object[] rows(JSONObject json, boolean hourly) throws Exception {
        JSONArray list = hourly ? json.getJSONArray("hourly_forecast")
                : json.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
        // Four slots for each of five rows: time or day view id, its text, temperature view id,
        // its text.
        Object[] rows = new Object[20];
        for (int i = 0; i < 5; i++) {
            JSONObject row = list.getJSONObject(i);
            String prefix = hourly ? "text_hourly_" : "text_daily_";
            // View ids are looked up by name, e.g. text_hourly_1 and text_temp_hourly_1 for row 0.
            rows[4 * i] = id(prefix + (i + 1));
            // An hourly row's time is FCTTIME's hour and min joined by a colon; a daily row shows
            // the short weekday.
            rows[4 * i + 1] = hourly ? row.getJSONObject("FCTTIME").getString("hour") + ":" + row.getJSONObject("FCTTIME").getString("min")
                    : row.getJSONObject("date").getString("weekday_short");
            rows[4 * i + 2] = id(prefix.replace("text_", "text_temp_") + (i + 1));
            // Hourly rows show the metric temperature with a degree sign; daily rows show low and
            // high separated by " | ".
            rows[4 * i + 3] = hourly ? row.getJSONObject("temp").getString("metric") + "\u00b0"
                    : row.getJSONObject("low").getString("celsius") + "\u00b0 | " + row.getJSONObject("high").getString("celsius") + "\u00b0";
        }
        return rows;
    }

    private static SimpleDateFormat date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    private static int id(String name) {
        // getIdentifier returns 0 when no id has that name.
        return AppHarness.app().getResources().getIdentifier(name, "id", AppHarness.app().getPackageName());
    }

    private static Object[] concat(Object[]... parts) {
        // Joins the parts in order into one flat list of pairs.
        return Arrays.stream(parts).flatMap(Arrays::stream).toArray();
    }

    /**
     * Clicks the view with the first id if the layout has one, otherwise the one with the second
     * id.
     */
    private static void click(View v, int id, int altId) {
        View b = v.findViewById(id);
        (b != null ? b : v.findViewById(altId)).performClick();
    }
}
