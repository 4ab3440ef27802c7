/*
 * Robolectric tests that drive the splash screen, the location permission prompt and the weather
 * pages of MainActivity. They check what each page shows against the app's cache files and against
 * live answers from the same IP and weather URLs the app calls. Each page test launches through
 * AppHarness and polls until the page is bound. checkPage then rebuilds the expected text of every
 * view from the cache JSON, in metric or imperial form. PlaceGeocoder replaces Geocoder so a
 * simulated GPS fix resolves to an address chosen by the test, held in one static field.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.SplashActivity;
import com.dallavan.weatherapp.adapters.WeatherPagerAdapter;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.LanguageResolver;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherService;
import com.karumi.dexter.DexterActivity;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Start, location permission, the current place's page (IP lookup, GPS fix), saved places. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.PlaceGeocoder.class)
public class MainScreenTest {

    /** The app makes a new Geocoder for each lookup, so the address is set here, not per instance. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Stays null until currentPlaceFromGpsFix sets it, so any lookup made before then gets a
         * one-element list holding null.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores lat, lon and max and always answers with the one stored address.
            return Collections.singletonList(address);
        }
    }

    @Test
    public void splashShowsItsLayoutThenOpensMain() {
        // setup() takes the activity through create, start and resume, so the splash has already
        // acted on its layout and started the next screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first child of the content frame is the splash layout, and the title TextView is
        // that layout's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText().toString());
        // The splash must hand over to MainActivity and finish itself, so back does not return to
        // it.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void locationPermissionAskedThenServicesStart() {
        // The service is created before the launch so that the identity check against
        // AppHarness.service further down can pass.
        AppHarness.createService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets MainActivity ask Dexter for the permission, which shows up as a started
        // DexterActivity.
        AppHarness.idle();
        Intent dexter = shadowOf(app()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        // Until the grant arrives, MainActivity neither adds the pager fragment nor binds a
        // service.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) == null
                && shadowOf(app()).getBoundServiceConnections().isEmpty());

        // Dexter's screen asks the system; the user grants and the system reports it.
        DexterActivity ask = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // Robolectric records the request Dexter made, and the test replays its code and
        // permissions with a granted result.
        ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.ACCESS_FINE_LOCATION + "]", Arrays.toString(asked.requestedPermissions));
        // The grant is recorded first so that any later permission check agrees with the granted
        // result passed to onRequestPermissionsResult.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The result is delivered through main looper callbacks, so the looper must run before the
        // fragment and service checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof WeatherPagerFragment);
        Intent start = shadowOf(app()).getNextStartedService();
        // Component and action are compared as one string, so a failure shows both.
        assertEquals(WeatherService.class.getName() + " UNKNOWN", start.getComponent().getClassName() + " " + start.getAction());
        // The page is checked only after this dialog has appeared and been cancelled.
        AppHarness.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog") != null);
        assertTrue(main.getWeatherService() == AppHarness.service);
        AppHarness.cancelPlayServicesDialog(main);
        AppHarness.waitForText(page(main, 0), R.id.tv_temp);
    }

    @Test
    public void currentPlaceFromIpLookup() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View page = waitForPage(main, 0);
        // The city is fetched live from the same IP endpoint, so the expected title follows
        // whatever the service answers at run time.
        JSONObject ip = new JSONObject(NetworkUtils.fetchUrl(app().getString(R.string.ip_api)));
        assertEquals(ip.getString("city"), t(main, R.id.title_location));
        // Only the forecast object is compared, because the cache file for tab 0 must hold the
        // server's forecast for the IP's coordinates.
        assertEquals(serverForecast(ip.getDouble("lat"), ip.getDouble("lon")), forecast(cache(0)));
        assertPage(main, page, 0, true);
    }

    @Test
    public void currentPlaceFromGpsFix() throws Exception {
        MainActivity main = AppHarness.launch().get();
        View page = waitForPage(main, 0);
        // The address is set before the fix is delivered so that the reverse lookup triggered by
        // the fix returns it; the title joins locality, admin area and country with ", ".
        PlaceGeocoder.address = new Address(Locale.US);
        PlaceGeocoder.address.setLocality("Shibuya");
        PlaceGeocoder.address.setAdminArea("Tokyo");
        PlaceGeocoder.address.setCountryName("Japan");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6762);
        fix.setLongitude(139.6503);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before simulateLocation, so listeners registered for it can
        // receive the fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        AppHarness.waitFor(() -> "Shibuya, Tokyo, Japan".equals(t(main, R.id.title_location)));
        // The expected forecast is fetched once outside the lambda rather than on every poll.
        String expected = serverForecast(35.6762, 139.6503);
        AppHarness.waitFor(() -> expected.equals(forecast(cache(0))));
        assertPage(main, page, 0, true);
    }

    @Test
    public void savedPlacesArePagesLoadedOnSwipe() throws Exception {
        // Saved before the launch so the app starts with three places, and the pager is expected
        // to end up with three pages.
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Here", 0, 0),
                new ItemWeatherLocation("Tokyo, Japan", 35.6762, 139.6503),
                new ItemWeatherLocation("Sydney, Australia", -33.8688, 151.2093)));
        MainActivity main = AppHarness.launch().get();
        waitForPage(main, 0);
        ViewPager pager = main.findViewById(R.id.view_pager);
        AppHarness.waitFor(() -> pager.getAdapter().getCount() == 3);

        // Jumping straight to index 2 must make the app load Sydney's page, and it writes that
        // page to its own cache file.
        pager.setCurrentItem(2);
        AppHarness.waitFor(() -> "Sydney, Australia".equals(t(main, R.id.title_location)));
        View page = waitForPage(main, 2);
        assertEquals(serverForecast(-33.8688, 151.2093), forecast(cache(2)));
        assertPage(main, page, 2, true);

        // Pull to refresh loads the page again: its cache file is written anew and bound.
        assertTrue(new File(app().getCacheDir(), "LoadWeatherInfoAsync_tab_2.json").delete());
        ((TextView) page.findViewById(R.id.tv_temp)).setText("--");
        // SwipeRefreshLayout keeps its listener in a private field, so reflection is used to call
        // onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.container))).onRefresh();
        assertPage(main, page, 2, true);
    }

    // ---- helpers (also used by WeatherRulesTest) ----

    static View page(MainActivity main, int i) {
        // getView() is null until the fragment has a view, and dereferencing it then throws, which
        // waitForPage treats as not ready.
        return ((WeatherPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getFragment(i).getView();
    }

    /** Waits until page i is loaded (sunrise, the last part bound, is set). */
    static View waitForPage(MainActivity main, int i) {
        AppHarness.waitFor(() -> {
            try {
                // Any RuntimeException, such as a missing fragment or view, counts as not loaded
                // yet, and polling goes on.
                return t(page(main, i), R.id.tv_sunrise).contains(":");
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        return page(main, i);
    }

    static String t(Object root, int id) {
        // root must be a View or a MainActivity; any other type fails the cast.
        View v = root instanceof View ? ((View) root).findViewById(id) : ((MainActivity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The weather cache file of a tab, as the app wrote it. */
    static JSONObject cache(int tab) throws Exception {
        // Tab 0 has no suffix, so tab 0 maps to "LoadWeatherInfoAsync.json" and tab 2 to
        // "LoadWeatherInfoAsync_tab_2.json".
        String name = tab == 0 ? "LoadWeatherInfoAsync.json" : "LoadWeatherInfoAsync_tab_" + tab + ".json";
        return new JSONObject(FileUtils.readFile(new File(app().getCacheDir(), name).getPath()));
    }

    static String forecast(JSONObject json) throws Exception {
        return json.getJSONObject("forecast").toString();
    }

    /** The forecast part of the server's answer to the app's weather URL for lat, lon. */
    static String serverForecast(double lat, double lon) throws Exception {
        // The URL is filled from the same format resource with the API key, language code,
        // latitude and longitude, so the answer matches the request the app makes.
        String url = app().getString(R.string.api_conditions_general, app().getString(R.string.api_key),
                LanguageResolver.getLanguageCode(app()), "" + lat, "" + lon);
        return forecast(new JSONObject(NetworkUtils.fetchUrl(url)));
    }

    /** The string at a dotted path ("high.celsius") of json. */
    static String at(JSONObject json, String path) throws Exception {
        // split takes a regex, so the dot is escaped; "high.celsius" gives ["high", "celsius"],
        // then every part but the last selects a nested object.
        String[] p = path.split("\\.");
        for (int i = 0; i < p.length - 1; i++) {
            json = json.getJSONObject(p[i]);
        }
        // A path with no dot reads a key of json itself, and a missing key throws JSONException.
        return json.getString(p[p.length - 1]);
    }

    static String sun(JSONObject json, String which) throws Exception {
        // Builds "hour:minute" from sun_phase, for example hour "6" and minute "45" give "6:45",
        // which clock may turn into 12-hour form.
        return at(json, "sun_phase." + which + ".hour") + ":" + at(json, "sun_phase." + which + ".minute");
    }

    /** Waits until page (of tab) shows what its cache file must show in the units (metric: °C, km/h, 24 h). */
    static void assertPage(MainActivity main, View page, int tab, boolean metric) throws Exception {
        try {
            // Every failure inside the poll counts as not ready, including a cache file that is
            // still missing or unparsable.
            AppHarness.waitFor(() -> {
                try {
                    checkPage(main, page, cache(tab), metric);
                    return true;
                } catch (Throwable notYet) {
                    return false;
                }
            });
        } catch (AssertionError timedOut) {
            // On timeout the check runs once more outside the poll, so the real assertion message
            // is reported instead of the timeout.
            checkPage(main, page, cache(tab), metric);
        }
    }

    /** "14:00" -> "2:00 PM" (12-hour form, worked out with SimpleDateFormat) unless 24-hour. */
    static String clock(String hm, boolean h24) throws Exception {
        // Locale.US keeps the AM and PM markers in English whatever the JVM's default locale is.
        return h24 ? hm : new SimpleDateFormat("h:mm a", Locale.US).format(new SimpleDateFormat("H:mm", Locale.US).parse(hm));
    }

    static String whole(String number) {
        // The cast truncates toward zero rather than rounding, so "14.7" gives "14" and "-3.9"
        // gives "-3".
        return String.valueOf((int) Double.parseDouble(number));
    }

    /** The texts of the views ids under root, joined by " / ". */
    static String texts(View root, int... ids) {
        // The separator goes only between texts, so ids showing "12" and "°C" give "12 / °C".
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() > 0 ? " / " : "").append(t(root, id));
        }
        return b.toString();
    }

    static void checkPage(MainActivity main, View page, JSONObject json, boolean metric) throws Exception {
        JSONObject cur = json.getJSONObject("current_observation");
        JSONArray days = json.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
        JSONArray hours = json.getJSONArray("hourly_forecast");
        JSONObject today = days.getJSONObject(0);
        // c picks the observation keys (temp_c, windchill_c) and deg picks the forecast keys
        // (high.celsius).
        String c = metric ? "c" : "f", deg = metric ? "celsius" : "fahrenheit";
        // All thirteen expected values are joined and compared with the thirteen view texts in one
        // assertion, so a mismatch shows every field at once.
        assertEquals(String.join(" / ", whole(at(cur, "temp_" + c)), metric ? "°C" : "°F", at(cur, "weather"),
                at(cur, "relative_humidity"), at(cur, "wind_dir") + " | " + (metric ? at(cur, "wind_kph") + " kph" : at(cur, "wind_mph") + " mph"),
                metric ? at(cur, "precip_today_metric") + " mm" : at(cur, "precip_today_in") + " in",
                at(cur, "windchill_" + c) + "°", at(cur, "dewpoint_" + c) + "°",
                metric ? at(cur, "pressure_mb") + " mb" : at(cur, "pressure_in") + " in",
                at(today, "high." + deg) + "°", at(today, "low." + deg) + "°",
                clock(sun(json, "sunrise"), metric), clock(sun(json, "sunset"), metric)),
                texts(page, R.id.tv_temp, R.id.tv_unit_temp, R.id.tv_wea_status, R.id.tv_humidity, R.id.tv_wind,
                        R.id.tv_precipitation, R.id.tv_wind_chill, R.id.tv_dew_point, R.id.tv_pressure, R.id.tv_max_temp,
                        R.id.tv_min_temp, R.id.tv_sunrise, R.id.tv_sunset));
        // The place's local time and date, now or a minute ago (the page was bound a moment before).
        SimpleDateFormat f = new SimpleDateFormat((metric ? "H : mm" : "h:mm a") + "' / 'EEE, d MMM", Locale.US);
        // date.tz_long of the first forecast day sets the zone, so the expected time and date are
        // the place's local ones.
        f.setTimeZone(TimeZone.getTimeZone(at(today, "date.tz_long")));
        String shown = texts(page, R.id.tv_time, R.id.tv_date);
        long now = System.currentTimeMillis();
        // Accepting the minute before now covers a minute boundary passing between binding and
        // this check.
        assertTrue(shown, shown.equals(f.format(new Date(now))) || shown.equals(f.format(new Date(now - 60000))));

        RecyclerView hourly = page.findViewById(R.id.rv_weather_hourly);
        RecyclerView daily = page.findViewById(R.id.rv_weather_daily);
        // Item counts must equal the lengths of the hourly and daily arrays.
        assertEquals(hours.length() + " " + days.length(), hourly.getAdapter().getItemCount() + " " + daily.getAdapter().getItemCount());
        // Only the children currently laid out are checked, and each one is mapped back to its
        // adapter position to find its JSON entry.
        assertTrue(hourly.getChildCount() > 0 && daily.getChildCount() > 0);
        for (int i = 0; i < hourly.getChildCount(); i++) {
            JSONObject h = hours.getJSONObject(hourly.getChildAdapterPosition(hourly.getChildAt(i)));
            // The hour row shows FCTTIME hour:min through clock and the metric or english
            // temperature with a degree sign.
            assertEquals(clock(at(h, "FCTTIME.hour") + ":" + at(h, "FCTTIME.min"), metric) + " / " + at(h, "temp." + (metric ? "metric" : "english")) + "°",
                    texts(hourly.getChildAt(i), R.id.tv_hourly_time, R.id.tv_hourly_temp));
        }
        for (int i = 0; i < daily.getChildCount(); i++) {
            JSONObject d = days.getJSONObject(daily.getChildAdapterPosition(daily.getChildAt(i)));
            assertEquals(at(d, "date.weekday_short") + " " + at(d, "date.day") + "/" + at(d, "date.month") + " / "
                            + at(d, "high." + deg) + "° / " + at(d, "low." + deg) + "°",
                    texts(daily.getChildAt(i), R.id.tv_daily_day, R.id.tv_daily_temp_max, R.id.tv_daily_temp_min));
        }
        // Background of the condition: clear, cloudy (partly/mostly), fog, rain (chance), snow, tstorms.
        String icon = at(cur, "icon");
        ImageView bg = main.findViewById(R.id.img_bg_weather);
        // Icons containing "cloudy", such as "partlycloudy", map to bg_cloudy, and icons ending in
        // "rain", such as "chancerain", map to bg_rain; any other icon maps to bg_ plus its name,
        // and the drawable's source resource is compared by entry name.
        assertEquals("bg_" + (icon.contains("cloudy") ? "cloudy" : icon.endsWith("rain") ? "rain" : icon),
                app().getResources().getResourceEntryName(shadowOf(bg.getDrawable()).getCreatedFromResId()));
    }
}
