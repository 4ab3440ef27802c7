/*
 * Tests the rules under the weather pages. It runs WeatherLoadTask directly and compares its maps
 * with the cached JSON, flips the unit toggles, round-trips saved places through WeatherUtils, and
 * edits places through the AppEventBus location store. load collects each listener callback into
 * one map keyed by kind and returns once onLocationUpdated has arrived. same then checks every
 * collected entry against the JSON field it comes from, using the FROM table for renamed keys.
 * Expected values come from the MainScreenTest helpers and the PlaceGeocoder shadow set in the
 * config. load and expectPages are static so other tests can reuse them.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.app;
import static com.dallavan.weatherapp.MainScreenTest.at;
import static com.dallavan.weatherapp.MainScreenTest.cache;
import static com.dallavan.weatherapp.MainScreenTest.forecast;
import static com.dallavan.weatherapp.MainScreenTest.serverForecast;
import static org.junit.Assert.*;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dallavan.weatherapp.adapters.WeatherPagerAdapter;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.listeners.AppEventBus;
import com.dallavan.weatherapp.listeners.LocationErrorListener;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.tasks.WeatherLoadTask;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules under the weather pages: the loader's maps, the unit flags, the saved places, the pager's add and remove. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.PlaceGeocoder.class)
@SuppressWarnings("unchecked")
public class WeatherRulesTest {

    /** What WeatherLoadTask hands its listener, by kind: current, today, forecast, hourly, sun, tab, done. */
    static Map<String, Object> load(ItemWeatherLocation place, boolean quiet, int tab) {
        Map<String, Object> got = new HashMap<>();
        // The task runs on the pool executor while the test thread waits. A callback that arrives
        // after onLocationUpdated may be missing from the returned map.
        new WeatherLoadTask(app(), place, quiet, tab).setListener(new WeatherLoadTask.WeatherLoadListener() {
            // "tab" is recorded only from onCurrentWeather, so it is absent if the task never
            // reports current weather.
            public void onCurrentWeather(HashMap<String, String> m, int t) { got.put("current", m); got.put("tab", t); }
            public void onForecast(List<HashMap<String, String>> l, int t) { got.put("forecast", l); }
            public void onLocationUpdated(ItemWeatherLocation l, int t) { got.put("done", l); }
            public void onSunTimes(HashMap<String, String> m, int t) { got.put("sun", m); }
            public void onHourlyForecast(List<HashMap<String, String>> l, int t) { got.put("hourly", l); }
            public void onTodayForecast(HashMap<String, String> m, int t) { got.put("today", m); }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppHarness.waitFor(() -> got.containsKey("done"));
        return got;
    }

    /** Where a map key comes from when the JSON has no field of that name and it is not "a_b" for a.b. */
    private static final String FROM = " day=date.day month=date.month weekday_short=date.weekday_short tz_long=date.tz_long"
            + " qpf_in=qpf_allday.in qpf_mm=qpf_allday.mm wind_mph=avewind.mph wind_kph=avewind.kph wind=avewind.dir"
            + " hour=FCTTIME.hour min=FCTTIME.min mday=FCTTIME.mday mon=FCTTIME.mon dir=wdir.dir ";

    /** Every entry of the map is the JSON string it comes from (temperatures as whole numbers); returns the key count. */
    static int same(Object map, JSONObject json) throws Exception {
        for (Map.Entry<String, String> e : ((Map<String, String>) map).entrySet()) {
            String k = e.getKey();
            // The key is searched as a space, the key, then "=". This way "day" does not match
            // inside " mday=". FROM begins and ends with a space so its first and last entries can
            // be found.
            int i = FROM.indexOf(" " + k + "=");
            // The JSON path is chosen in order: first the key itself if the JSON has it, then the
            // FROM entry, then the key with its first underscore turned into a dot. For example,
            // "wind" skips the space, the key and "=" to get "avewind.dir", and "high_celsius"
            // becomes "high.celsius".
            String from = at(json, json.has(k) ? k : i >= 0 ? FROM.substring(i + k.length() + 2).split(" ")[0] : k.replaceFirst("_", "."));
            // Only temp_c and temp_f are compared after MainScreenTest.whole; every other value
            // must match the JSON string exactly. The key is used as the failure message.
            assertEquals(k, k.matches("temp_[cf]") ? MainScreenTest.whole(from) : from, e.getValue());
        }
        // The entry count is returned so each caller also pins how many keys a map has.
        return ((Map<?, ?>) map).size();
    }

    @Test
    public void loaderMapsFollowTheJson() throws Exception {
        ItemWeatherLocation tokyo = new ItemWeatherLocation("Tokyo", 35.6762, 139.6503);
        // A non-quiet load for tab 3. Its result is compared with what was written to tab 3's
        // cache file.
        Map<String, Object> got = load(tokyo, false, 3);
        JSONObject json = cache(3);
        assertEquals(3, got.get("tab"));
        // Identity is checked, so the listener must get back the very object that was passed in.
        assertTrue(got.get("done") == tokyo);
        JSONObject cur = json.getJSONObject("current_observation");
        assertEquals(16, same(got.get("current"), cur));
        JSONArray days = json.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
        List<Map<String, String>> forecast = (List<Map<String, String>>) got.get("forecast");
        assertEquals(days.length(), forecast.size());
        for (int i = 0; i < days.length(); i++) {
            // The first forecast day maps one key more than the later days: 16 against 15.
            assertEquals(i == 0 ? 16 : 15, same(forecast.get(i), days.getJSONObject(i)));
        }
        // The today callback carries the same map contents as the first forecast day.
        assertEquals(forecast.get(0), got.get("today"));
        JSONArray hours = json.getJSONArray("hourly_forecast");
        List<Map<String, String>> hourly = (List<Map<String, String>>) got.get("hourly");
        assertEquals(hours.length(), hourly.size());
        for (int i = 0; i < hours.length(); i++) {
            assertEquals(19, same(hourly.get(i), hours.getJSONObject(i)));
        }
        // The sun_phase map has exactly four keys.
        assertEquals(4, same(got.get("sun"), json.getJSONObject("sun_phase")));

        // A quiet load reads the tab's cache only; a temperature that is no number shows "--".
        cur.put("temp_c", "N/A");
        days.getJSONObject(1).getJSONObject("high").put("celsius", "N/A");
        // The edited JSON is written to tab 3's own cache file, which the quiet load below reads.
        FileUtils.writeFile(app(), new File(app().getCacheDir(), "LoadWeatherInfoAsync_tab_3.json").getPath(), json.toString());
        got = load(tokyo, true, 3);
        Map<String, String> day1 = ((List<Map<String, String>>) got.get("forecast")).get(1);
        // high_fahrenheit must also show "--", even though only the celsius field was changed in
        // the JSON.
        assertEquals("-- -- --", ((Map<String, String>) got.get("current")).get("temp_c") + " " + day1.get("high_celsius")
                + " " + day1.get("high_fahrenheit"));
        // The cache file must still hold the edited JSON, so the quiet load did not rewrite it.
        assertEquals(json.toString(), cache(3).toString());
    }

    @Test
    public void unitTogglesChangeEveryTextOfThePage() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View page = MainScreenTest.waitForPage(main, 0);
        // One click on each toggle flips its flag from the default true to false, which the loop
        // below checks.
        for (int id : new int[]{R.id.toggle_temperature, R.id.toggle_distance, R.id.toggle_time}) {
            main.findViewById(id).performClick();
        }
        for (String k : new String[]{"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"}) {
            assertFalse(k, AppPreferences.getInstance().getBoolean(k, true));
        }
        // assertPage with false expects every text on page 0 in the other units and time format.
        MainScreenTest.assertPage(main, page, 0, false);
        // And back: the flags are process-wide.
        main.findViewById(R.id.toggle_temperature).performClick();
        main.findViewById(R.id.toggle_distance).performClick();
        main.findViewById(R.id.toggle_time).performClick();
        MainScreenTest.assertPage(main, page, 0, true);
    }

    @Test
    public void savedPlacesRoundTrip() {
        // The names include a comma, an accented letter and an underscore. The encoding puts "_"
        // between fields and "#" after each place, so parsing has to cope with an underscore
        // inside "Saint_Denis".
        List<ItemWeatherLocation> places = Arrays.asList(new ItemWeatherLocation("Here", 48.8566, 2.3522),
                new ItemWeatherLocation("Saint_Denis, Réunion", -20.8823, 55.4504),
                new ItemWeatherLocation("New York, United States", 40.7128, -74.006));
        WeatherUtils.saveLocations(places);
        assertEquals("Here_48.8566_2.3522#Saint_Denis, Réunion_-20.8823_55.4504#New York, United States_40.7128_-74.006#",
                AppPreferences.getInstance().getString("EXTRA_WEATHER_LOCATION", null));
        // This comparison relies on ItemWeatherLocation equality, since getLocations builds new
        // objects from the stored string.
        assertEquals(places, WeatherUtils.getLocations());
        // Saving an empty list must read back as an empty list, not one left over from before.
        WeatherUtils.saveLocations(Arrays.<ItemWeatherLocation>asList());
        assertTrue(WeatherUtils.getLocations().isEmpty());
    }

    @Test
    public void pagerAddAndRemoveKeepEachCacheFileWithItsPlace() throws Exception {
        // The first entry becomes page 0. The other three become tabs 1 to 3, each with its own
        // cache file.
        ItemWeatherLocation[] saved = {new ItemWeatherLocation("Here", 0, 0), new ItemWeatherLocation("Tokyo", 35.6762, 139.6503),
                new ItemWeatherLocation("Sydney", -33.8688, 151.2093), new ItemWeatherLocation("London", 51.5074, -0.1278)};
        WeatherUtils.saveLocations(Arrays.asList(saved));
        MainActivity main = AppHarness.launch().get();
        for (int i = 0; i < 4; i++) {
            MainScreenTest.waitForPage(main, i);
        }
        // As the edit screen does: remove place 1, then add a place.
        LocationErrorListener store = AppEventBus.getInstance().getLocationStore();
        // Removing index 1 must shift Sydney and London down to tabs 1 and 2.
        store.removeLocations(1);
        expectPages(main, saved[2], saved[3]);
        // With only two places left after page 0, tab 3's file must be gone, so each cache file
        // follows its place rather than its old index.
        assertFalse(new File(app().getCacheDir(), "LoadWeatherInfoAsync_tab_3.json").exists());
        ItemWeatherLocation newYork = new ItemWeatherLocation("New York", 40.7128, -74.006);
        // The new place is appended, so it must become tab 3 with a fresh cache file.
        store.addLocation(newYork);
        expectPages(main, saved[2], saved[3], newYork);
    }

    /** Pages 1.. hold the places (also in the saved list), each with its place's weather in its own cache file. */
    static void expectPages(MainActivity main, ItemWeatherLocation... places) throws Exception {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
        // The page count is the given places plus one, for page 0, which is the first saved
        // location.
        AppHarness.waitFor(() -> adapter.getCount() == places.length + 1);
        List<ItemWeatherLocation> stored = WeatherUtils.getLocations();
        // The saved list, minus its first entry, must equal the given places in order.
        assertEquals(Arrays.asList(places), stored.subList(1, stored.size()));
        for (int i = 1; i <= places.length; i++) {
            final int tab = i;
            String expected = serverForecast(places[i - 1].getLatitude(), places[i - 1].getLongtitude());
            // The test waits until the tab's file exists and holds the forecast the server gives
            // for that place's coordinates. This shows shifted tabs had their files rewritten.
            AppHarness.waitFor(() -> new File(app().getCacheDir(), "LoadWeatherInfoAsync_tab_" + tab + ".json").exists()
                    && expected.equals(forecast(cache(tab))));
            View page = MainScreenTest.waitForPage(main, tab);
            // Each tab's fragment must carry the same place as the saved list at that index.
            assertEquals(places[i - 1], adapter.getFragment(tab).getLocation());
            // The sunrise text must come from the same tab's cache, tying each page to its own
            // file.
            AppHarness.waitFor(() -> MainScreenTest.sun(cache(tab), "sunrise").equals(MainScreenTest.t(page, R.id.tv_sunrise)));
        }
    }
}
