/*
 * Robolectric tests of how the main screen reacts to system events: connectivity broadcasts,
 * location providers turned off, the back button with the drawer open, and the back button from
 * the details fragment. Each test launches the activity through AppHarness and triggers an event,
 * using a helper that broadcasts and then idles. It then checks the latest toast, the dialog on
 * screen, the fragment in main_container, or whether the activity is finishing. showingDialog
 * returns Robolectric's latest dialog only while it is showing, so a null result means no dialog
 * is up now, not that none was ever built.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dallavan.core.AppDialogs;
import com.dallavan.weatherapp.activities.SplashActivity;
import com.dallavan.weatherapp.fragments.WeatherDetailsFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Network changes, back on the main screen and back from the details screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    @Before
    public void freshProcess() throws Exception {
        // The rate prompt's count of a previous test (one process runs all tests).
        Field f = AppDialogs.class.getDeclaredField("rateShown");
        // The field is private to AppDialogs, so access must be forced. Passing null as the target
        // works only because the field is static. If the field is renamed, getDeclaredField throws
        // NoSuchFieldException and every test in the class fails here.
        f.setAccessible(true);
        f.set(null, 0);
    }

    @Test
    public void networkChangesToastRefreshAndAskForLocation() {
        // The temperature text is saved first, then overwritten with "--". Reading the same value
        // back after the broadcast proves the page was reloaded, not just left as it was.
        MainActivity main = AppHarness.launch().get();
        View page = main.findViewById(R.id.main_container);
        String temp = AppHarness.waitForText(page, R.id.tv_temp);
        ((TextView) page.findViewById(R.id.tv_temp)).setText("--");
        // While a network is active, this broadcast is taken as a connect: it shows the connected
        // toast and refreshes the page.
        networkChange();
        assertEquals(main.getString(R.string.network_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(temp, AppHarness.waitForText(page, R.id.tv_temp));
        // No dialog may be showing while the device is connected.
        assertNull(showingDialog());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the next broadcast is taken as a disconnect. The original info
        // is kept in network so it can be restored before the reconnect below.
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChange();
        assertEquals(main.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        // Tapping the GPS icon while offline shows the dialog that the reconnect must later close.
        main.findViewById(R.id.iv_gps).performClick();
        Dialog noNetwork = showingDialog();

        // Back with location off: the "no network" dialog closes and one location dialog replaces it.
        shadowOf(cm).setActiveNetworkInfo(network);
        locationOff();
        networkChange();
        assertFalse(noNetwork.isShowing());
        Dialog first = showingDialog();
        // A second broadcast while location stays off must close the first location dialog and
        // show a fresh one, so dialogs replace each other instead of piling up.
        networkChange();
        assertFalse(first.isShowing());
        assertNotNull(showingDialog());
    }

    /** Location off while the location permission is still asked: back from the location settings. */
    @Test
    public void locationSettingsBeforeThePermissionIsAnswered() {
        AppHarness.createService();
        locationOff();
        // The splash activity's next started intent is reused to build MainActivity, so the main
        // screen starts with the same extras a real launch would give it.
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        networkChange();
        // The queue is drained so that the next intent read after the dialog click is the settings
        // screen, not a start left over from the launch.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the starts of the launch (the permission request)
        }
        ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // The request code is matched as a literal, so the activity must keep using this exact
        // value.
        assertEquals(116, settings.requestCode);
        // A cancelled result from the settings screen, while the permission is still unanswered,
        // must not make the activity finish.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenAsksToExitAndYesFinishes() {
        MainActivity main = AppHarness.launch().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        main.findViewById(R.id.iv_nav).performClick();
        // isDrawerOpen turns true only after the slide has run, so frames are drawn before
        // checking it.
        drawFrames(main.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // The first back press only closes the open drawer; no exit dialog may appear yet.
        main.onBackPressed();
        drawFrames(main.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(showingDialog());

        // With the drawer closed, back shows the exit dialog. The activity must keep running until
        // the positive button is pressed.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromDetailsReturnsToThePagerWithARateOrInstallPrompt() {
        MainActivity main = AppHarness.launch().get();
        View page = main.findViewById(R.id.main_container);
        // The test waits for hourly rows so the page has its data before the "more" link is
        // tapped.
        AppHarness.waitFor(() -> ((RecyclerView) page.findViewById(R.id.rv_weather_hourly)).getChildCount() > 0);
        page.findViewById(R.id.tv_more_hourly).performClick();
        AppHarness.idle();
        // The details fragment takes the pager's place in main_container, and no dialog comes with
        // it.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof WeatherDetailsFragment);
        assertNull(showingDialog());

        main.onBackPressed();
        AppHarness.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof WeatherPagerFragment);
        assertFalse(main.isFinishing());
        // The dialog that appears here depends on the rate counter that freshProcess reset, since
        // that counter persists between tests.
        assertNotNull(showingDialog());
    }

    /** The screen draws a second of frames (the drawer slides while drawn). */
    private static void drawFrames(View root) {
        // The bitmap matches the decor view's size. RGB_565 is used only because the pixels are
        // never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.RGB_565));
        // 60 frames of 16 ms advance the main looper by 960 ms. Each idleFor runs the animation
        // callbacks that are due before the frame is drawn.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static Dialog showingDialog() {
        // getLatestDialog keeps returning a dialog after it is dismissed, so the isShowing check
        // is what separates "on screen" from "last built".
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static void locationOff() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off so that neither GPS nor network location counts as
        // available.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static void networkChange() {
        // The broadcast carries no extras. Receivers read the state the Robolectric
        // ConnectivityManager reports, which the tests set before calling this.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receiver and any work it posts before the caller makes its assertions.
        AppHarness.idle();
    }
}
