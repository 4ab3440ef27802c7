/*
 * Each test launches the app, waits for page 0's hourly or daily list, taps its "more" link and
 * checks which details fragment opened and with what title. It then compares the row count and the
 * first row's time and temperature against values read from the cache file, and presses back. The
 * hourly test also flips the distance toggle and reopens the screen to see pressure switch from
 * mbar to inches. Because the expected strings are built from the cached answer, the tests hold
 * for any weather data.
 */
package com.dallavan.weatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.fragments.WeatherDetailsFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The "more" links of page 0 open the hourly / daily details screen with one row per
 * entry of the loaded answer (the cache file the app wrote), and its back button returns to the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void hourlyDetails() throws Exception {
        MainActivity main = AppHarness.launch().get();
        // 1993 is the EXTRA_WEATHERLY_ID the hourly details fragment must receive;
        // R.string.hourly_weather is its expected title.
        View list = openDetails(main, R.id.tv_more_hourly, R.id.rv_weather_hourly, 1993, R.string.hourly_weather);
        JSONArray hours = AppHarness.cachedWeather().getJSONArray("hourly_forecast");
        JSONObject first = hours.getJSONObject(0);
        JSONObject time = first.getJSONObject("FCTTIME");
        // Expected time joins hour, min, mday and mon: hour "14", min "00", mday "5", mon "3"
        // gives "14:00 (5/3)". The temperature is the metric reading with a degree sign, e.g.
        // "23°".
        assertRows(list, hours.length(),
                time.getString("hour") + ":" + time.getString("min") + " (" + time.getString("mday") + "/" + time.getString("mon") + ")",
                first.getJSONObject("temp").getString("metric") + "\u00B0");
        JSONObject mslp = first.getJSONObject("mslp");
        // Pressure is the first hour's mslp metric value, e.g. "1013" gives "Pressure 1013 mbar".
        assertEquals("Pressure " + mslp.getString("metric") + " mbar", pressure(list));
        back(main);

        // The distance toggle sits outside the details screen, so it is tapped after going back;
        // reopening builds the rows again with mslp's english value and "in".
        main.findViewById(R.id.toggle_distance).performClick();
        list = openDetails(main, R.id.tv_more_hourly, R.id.rv_weather_hourly, 1993, R.string.hourly_weather);
        assertEquals("Pressure " + mslp.getString("english") + " in", pressure(list));
    }

    @Test
    public void dailyDetails() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View list = openDetails(main, R.id.tv_more_daily, R.id.rv_weather_daily, 1994, R.string.daily_weather);
        JSONArray days = AppHarness.cachedWeather().getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
        JSONObject first = days.getJSONObject(0);
        JSONObject date = first.getJSONObject("date");
        // Expected date is month/day-weekday_short, e.g. "3/5-Thu"; the temperature is low and
        // high in Celsius, e.g. "18 ~ 27°".
        assertRows(list, days.length(),
                date.getString("month") + "/" + date.getString("day") + "-" + date.getString("weekday_short"),
                first.getJSONObject("low").getString("celsius") + " ~ " + first.getJSONObject("high").getString("celsius") + "\u00B0");
        back(main);
    }

    /** Waits for page 0's list, taps its "more" link and returns the details screen's list. */
    private static View openDetails(MainActivity main, int moreId, int pageListId, int detailsId, int titleRes) {
        View page = main.findViewById(R.id.main_container);
        // Both the click listener and loaded items are awaited: tapping before the listener is set
        // would open nothing, and an empty list would leave no first row to check.
        AppHarness.waitFor(() -> page.findViewById(moreId).hasOnClickListeners()
                && ((RecyclerView) page.findViewById(pageListId)).getAdapter().getItemCount() > 0);
        page.findViewById(moreId).performClick();
        // Idling runs the pending fragment transaction so the details fragment is in
        // main_container before it is looked up.
        AppHarness.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof WeatherDetailsFragment);
        assertEquals(detailsId, shown.getArguments().getInt("EXTRA_WEATHERLY_ID"));
        assertEquals(main.getString(titleRes), ((TextView) shown.getView().findViewById(R.id.tv_title_bar)).getText().toString());
        return shown.getView().findViewById(R.id.rv_weatherly);
    }

    private static void assertRows(View view, int count, String firstTime, String firstTemp) {
        RecyclerView list = (RecyclerView) view;
        // The count is checked on the adapter, since only laid-out rows are children; the row
        // texts come from child 0, the first laid-out row.
        assertEquals(count, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(firstTime, ((TextView) row.findViewById(R.id.tv_weatherly_time)).getText().toString());
        assertEquals(firstTemp, ((TextView) row.findViewById(R.id.tv_weatherly_temp)).getText().toString());
    }

    private static String pressure(View list) {
        return ((TextView) ((RecyclerView) list).getChildAt(0).findViewById(R.id.tv_weatherly_pressure)).getText().toString();
    }

    /** The details screen's back button: the pager is shown again. */
    private static void back(MainActivity main) {
        // The details fragment is whichever one main_container holds after openDetails.
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        details.getView().findViewById(R.id.btn_back).performClick();
        AppHarness.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof WeatherPagerFragment);
        assertFalse(shown.isHidden());
        // Finding no fragment under its simple class name shows the details screen was removed,
        // not just hidden behind the pager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(WeatherDetailsFragment.class.getSimpleName()));
    }
}
