/*
 * Drives MainActivity's drawer and checks the results through Robolectric shadows: pager position
 * and snackbar text for home, GPS listeners and settings dialogs for the GPS button, stored
 * preferences and redrawn page and widget text for the unit toggles, and started intents for the
 * store actions. Each test starts from AppHarness.launch. Expected weather strings are derived
 * from the cached answer, so they hold for any weather data.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.cachedWeather;
import static com.dallavan.weatherapp.AppHarness.lastStartedActivity;
import static com.dallavan.weatherapp.AppHarness.text;
import static com.dallavan.weatherapp.AppHarness.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The drawer's home, the GPS button, the unit toggles and the store actions. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void homeScrollsToTheFirstPageOrSaysItIsThere() {
        // Two locations are saved before launch so the pager has two pages; the test then waits
        // until the adapter count reaches 2.
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Here", 48.8566, 2.3522),
                new ItemWeatherLocation("Sydney, Australia", -33.8688, 151.2093)));
        MainActivity main = AppHarness.launch().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        AppHarness.waitFor(() -> pager.getAdapter().getCount() == 2);
        // Moving to page 1 gives the first home tap somewhere to scroll back from.
        pager.setCurrentItem(1);

        main.findViewById(R.id.nav_home).performClick();
        AppHarness.idle();
        assertEquals(0, pager.getCurrentItem());
        // A second tap while already on page 0 must not scroll but show the
        // alert_already_first_position snackbar, read from the window's decor view.
        main.findViewById(R.id.nav_home).performClick();
        AppHarness.idle();
        assertEquals(main.getString(R.string.alert_already_first_position),
                text(main.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void gpsButtonAsksForAFreshFixOrOpensSettingsWhenOff() {
        MainActivity main = AppHarness.launch().get();
        // Loaded weather shows the service has already made its location request before a fix is
        // simulated.
        AppHarness.waitForText(main.findViewById(R.id.main_container), R.id.tv_temp);
        ShadowLocationManager location = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // A fix answers the service's last request, so it stops listening.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is given the current time instead of its default of zero.
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        AppHarness.idle();
        // With no GPS listener left, any listener found later must come from the button tap.
        assertTrue(location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        main.findViewById(R.id.iv_gps).performClick();
        // The tap brings up the Play services dialog again; it is cancelled before waiting for new
        // GPS and network listeners.
        AppHarness.cancelPlayServicesDialog(main);
        AppHarness.waitFor(() -> !location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(location.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // With both providers off, the tap shows a dialog whose Settings button must open location
        // source settings with request code 116.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.findViewById(R.id.iv_gps).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsOpenedFromDialog(main, 116));
        // Providers stay off; with no active network as well, the dialog must open wireless
        // settings with request code 117 instead.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.iv_gps).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settingsOpenedFromDialog(main, 117));
    }

    @Test
    public void unitTogglesStoreTheOptionAndRedrawPagesAndWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // The widget is registered with the shadow manager before launch, so the app's later
        // widget updates render into widgets.getViewFor(widgetId).
        int widgetId = widgets.createWidget(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        MainActivity main = AppHarness.launch().get();
        View page = main.findViewById(R.id.main_container);
        AppHarness.waitForText(page, R.id.tv_temp);
        JSONObject now = cachedWeather().getJSONObject("current_observation");
        // Expected Fahrenheit is the whole part of temp_f, e.g. "71.6" gives "71".
        String tempF = String.valueOf((int) Double.parseDouble(now.getString("temp_f")));
        // The pattern matches 12-hour text such as "7:05 AM" or "12:30 PM"; before toggling,
        // tv_time must be 24-hour digits with spaced colon, e.g. "14 : 05".
        String twelveHours = "\\d{1,2}:\\d\\d [AP]M";
        assertTrue(text(page, R.id.tv_time).matches("\\d\\d : \\d\\d"));

        main.findViewById(R.id.toggle_temperature).performClick();
        // Each toggle stores false under its option key; true is only the fallback passed to
        // getBoolean.
        assertFalse(AppPreferences.getInstance().getBoolean("EXTRA_OPTION_TEMPERATURE", true));
        AppHarness.waitFor(() -> tempF.equals(text(page, R.id.tv_temp)));
        assertEquals("°F", text(page, R.id.tv_unit_temp));
        // The widget shows number and unit together, e.g. "71°F", proving the toggle also redrew
        // widgets.
        AppHarness.waitFor(() -> (tempF + "°F").equals(text(widgets.getViewFor(widgetId), R.id.text_temperature)));

        main.findViewById(R.id.toggle_distance).performClick();
        assertFalse(AppPreferences.getInstance().getBoolean("EXTRA_OPTION_DISTANCE", true));
        // Expected wind text, e.g. "NW | 8.1 mph".
        String mph = now.getString("wind_dir") + " | " + now.getString("wind_mph") + " mph";
        AppHarness.waitFor(() -> mph.equals(text(page, R.id.tv_wind)));

        main.findViewById(R.id.toggle_time).performClick();
        assertFalse(AppPreferences.getInstance().getBoolean("EXTRA_OPTION_TIME_FORMAT", true));
        AppHarness.waitFor(() -> text(page, R.id.tv_time).matches(twelveHours));
        // Sunrise switches to the 12-hour form along with the clock.
        assertTrue(text(page, R.id.tv_sunrise).matches(twelveHours));
    }

    @Test
    public void rateMoreAppsShareAndRemoveAds() {
        MainActivity main = AppHarness.launch().get();
        String pkg = app().getPackageName();
        // Draining the activities started during launch makes each later lastStartedActivity
        // return only what a single tap opened.
        lastStartedActivity();

        main.findViewById(R.id.nav_rate).performClick();
        assertEquals("market://details?id=" + pkg, lastStartedActivity().getDataString());
        main.findViewById(R.id.nav_more_apps).performClick();
        // The search uses the package name's second dot-separated segment, e.g. "a.b.c" gives
        // "pub:b".
        assertEquals("market://search?q=pub:" + pkg.split("\\.")[1], lastStartedActivity().getDataString());
        main.findViewById(R.id.nav_share).performClick();
        // Share starts a chooser; EXTRA_INTENT holds the inner ACTION_SEND intent whose text must
        // end with the store link.
        Intent share = lastStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));

        // Billing answers unpaid: the user is told, nothing is opened.
        main.findViewById(R.id.nav_remove_ads).performClick();
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(lastStartedActivity());
    }

    /** Presses the dialog's Settings button; returns the screen opened for the request code. */
    private static String settingsOpenedFromDialog(MainActivity main, int requestCode) {
        // The latest dialog must be showing before its positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The screen is started for a result, so it is read from the started-for-result queue,
        // which carries both intent and request code.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, opened.requestCode);
        return opened.intent.getAction();
    }
}
