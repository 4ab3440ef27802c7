/*
 * Checks the lock-screen feature: the drawer switch that asks for overlay and phone-state
 * permissions, the lock activity the app starts when the screen goes off or on, its overlay pages
 * and swipe dismissal, a ringing call that closes it, and recreation. Permission prompts are
 * answered by hand, with receiveResult for the overlay settings screen and by building Dexter's
 * activity for the phone-state request. Overlays are found in the window manager shadow by their
 * swipe button. Before each test, static singletons and WeatherService's lockScreenEnabled are
 * reset, since one process runs all tests.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.cachedWeather;
import static com.dallavan.weatherapp.AppHarness.lastStartedActivity;
import static com.dallavan.weatherapp.AppHarness.text;
import static com.dallavan.weatherapp.AppHarness.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The drawer's lock-screen switch, the lock screen on screen off/on, its swipe and a ringing call. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Preference key holding whether the lock screen is turned on.
     */
    private static final String OPTION = "EXTRA_OPTION_LOCK_SCREEN";

    @Before
    public void freshProcess() throws Exception {
        // Static state a previous test may have left (one process runs all tests).
        for (Class<?> c : new Class<?>[]{WeatherListenerRegistry.class, Dexter.class}) {
            // Each class's static instance field is set to null by reflection, so a test does not
            // begin with the object a previous test created.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A static flag too, turned off for the same reason.
        WeatherService.lockScreenEnabled = false;
    }

    @Test
    public void switchOnThenScreenOffShowsLockScreenThatSwipeDismisses() throws Exception {
        MainActivity main = AppHarness.launch().get();
        // Waits for weather on the main screen before turning the switch on.
        AppHarness.waitForText(main.findViewById(R.id.main_container), R.id.tv_temp);
        SwitchCompat lockSwitch = main.findViewById(R.id.switch_lockscreen);
        // Without overlay permission the switch first opens the system's overlay settings screen.
        lockSwitch.performClick();
        Intent overlay = lastStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The user allows drawing over apps, comes back, then allows the phone state.
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED; what changes the outcome is that overlay permission
        // is now granted.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        answerPhoneStateRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(lockSwitch.isChecked());
        assertTrue(AppPreferences.getInstance().getBoolean(OPTION, false));

        // Screen off starts the lock activity, which is built here the way Android would create
        // it.
        WLockScreenActivity lock = screenEvent(Intent.ACTION_SCREEN_OFF);
        View overlayRoot = overlayView();
        // Waits for the second page, tagged PREFIX_LOCATION1, before reading either page.
        AppHarness.waitFor(() -> overlayRoot.findViewWithTag("PREFIX_LOCATION1") != null);
        View page0 = overlayRoot.findViewWithTag("PREFIX_LOCATION0");
        View page1 = overlayRoot.findViewWithTag("PREFIX_LOCATION1");
        JSONObject now = cachedWeather().getJSONObject("current_observation");
        // The temperature is temp_c cut to an int, e.g. "7.8" shows as 7.
        assertEquals(String.valueOf((int) Double.parseDouble(now.getString("temp_c"))),
                AppHarness.waitForText(page0, R.id.tv_temp));
        assertEquals("°C", text(page0, R.id.tv_unit_temp));
        // The place name reads "-" until it is loaded.
        AppHarness.waitFor(() -> !"-".equals(text(page0, R.id.tv_location)));
        assertEquals(WeatherUtils.getLocations().get(0).getName(), text(page0, R.id.tv_location));
        // The time is two digits, space, colon, space, two digits, e.g. "09 : 05".
        assertTrue(text(page0, R.id.tv_time).matches("\\d\\d : \\d\\d"));
        assertEquals(DateTimeUtils.getCurrentDate(), text(page0, R.id.tv_date));
        assertEquals(now.getString("relative_humidity"), AppHarness.waitForText(page1, R.id.tv_humidity));

        // The user drags the swipe button's thumb to the end.
        View swipe = overlayRoot.findViewById(R.id.swipe_btn);
        // All events share one down time; the touch goes from x 5 to the middle to the last pixel,
        // at half the height.
        long t = SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, swipe.getWidth() / 2f, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, swipe.getWidth() - 1, y, 0));
        AppHarness.idle();
        // The swipe finishes the lock activity and removes its overlay window.
        assertTrue(lock.isFinishing());
        assertNull(overlayView());
    }

    @Test
    public void ringingCallDismissesLockScreenUntilTheCallEnds() {
        // Permission and option are set directly, without going through the switch.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppPreferences.getInstance().putBoolean(OPTION, true);
        WeatherUtils.saveLocations(Collections.singletonList(new ItemWeatherLocation("Paris", 48.8566, 2.3522)));
        // The test keeps the service so it can set the call state the service sees.
        WeatherService service = AppHarness.createService();

        WLockScreenActivity lock = screenEvent(Intent.ACTION_SCREEN_ON);
        assertNotNull(overlayView());
        // The lock activity and the service both see the ringing state.
        callState(TelephonyManager.CALL_STATE_RINGING, lock, service);
        assertTrue(lock.isFinishing());
        assertNull(overlayView());

        // No lock screen while the call lasts; it comes back when the call ends.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle();
        // Screen off during the call starts no activity.
        assertNull(lastStartedActivity());
        // Offhook then idle: once the call ends, the lock activity is started again.
        callState(TelephonyManager.CALL_STATE_OFFHOOK, service);
        callState(TelephonyManager.CALL_STATE_IDLE, service);
        assertEquals(WLockScreenActivity.class.getName(), lastStartedActivity().getComponent().getClassName());
    }

    /** A lock screen destroyed and created again (a configuration change) leaves one overlay. */
    @Test
    public void recreatedLockScreenLeavesOneOverlay() {
        WeatherUtils.saveLocations(Collections.singletonList(new ItemWeatherLocation("Paris", 48.8566, 2.3522)));
        AppHarness.createService();
        // recreate destroys the activity and creates it again; afterwards the window manager must
        // hold one swipe-button window, not one per creation.
        Robolectric.buildActivity(WLockScreenActivity.class).setup().recreate();
        AppHarness.idle();
        assertEquals(1, overlays().size());
    }

    @Test
    public void switchStaysOffWhenAPermissionIsRefused() throws Exception {
        MainActivity main = AppHarness.launch().get();
        SwitchCompat lockSwitch = main.findViewById(R.id.switch_lockscreen);
        lockSwitch.performClick();
        // Overlay refused: settings returns with no permission, so the switch stays off and a
        // toast mentions the permission.
        shadowOf(main).receiveResult(lastStartedActivity(), Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertFalse(lockSwitch.isChecked());
        assertFalse(AppPreferences.getInstance().getBoolean(OPTION, true));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("permission"));

        ShadowSettings.setCanDrawOverlays(true);
        lockSwitch.performClick();
        // Overlay allowed but phone state refused: the switch still stays off.
        answerPhoneStateRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(lockSwitch.isChecked());
        assertFalse(AppPreferences.getInstance().getBoolean(OPTION, true));

        // With the option off, the screen going off opens nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHarness.idle();
        assertNull(lastStartedActivity());
    }

    /** The system's permission dialog, opened by Dexter's activity, answered by the user. */
    private static void answerPhoneStateRequest(int result) {
        // Dexter's activity is built from the intent Dexter started, then given the answer under
        // the request code it asked with.
        Activity asking = Robolectric.buildActivity(DexterActivity.class, lastStartedActivity()).setup().get();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // On a grant the permission is set before the callback runs, so checks made there see
            // it.
            shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{result});
        AppHarness.idle();
        // Whatever this answer started is taken and dropped, so callers see only later starts.
        lastStartedActivity();
    }

    /** The screen goes off or on; returns the lock screen the app starts, created as Android would. */
    private static WLockScreenActivity screenEvent(String action) {
        // Drops any earlier start, so the call below returns what this event started.
        lastStartedActivity();
        app().sendBroadcast(new Intent(action));
        AppHarness.idle();
        Intent lock = lastStartedActivity();
        assertEquals(WLockScreenActivity.class.getName(), lock.getComponent().getClassName());
        return Robolectric.buildActivity(WLockScreenActivity.class, lock).setup().get();
    }

    /** The phone's call state changes, as each given component sees it. */
    private static void callState(int state, Context... components) {
        for (Context c : components) {
            // Each context's own TelephonyManager shadow is set, since the activity and the
            // service each look one up.
            shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        }
        AppHarness.idle();
    }

    /** The lock screen's overlay window (the one with the swipe button), or null. */
    private static View overlayView() {
        List<View> overlays = overlays();
        // Null when no overlay is shown, as after the swipe.
        return overlays.isEmpty() ? null : overlays.get(0);
    }

    /** The windows that hold a swipe button: the lock screen overlays shown. */
    private static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Every window view the shadow holds is checked; only those with a swipe button count.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.swipe_btn) != null) {
                overlays.add(v);
            }
        }
        return overlays;
    }
}
