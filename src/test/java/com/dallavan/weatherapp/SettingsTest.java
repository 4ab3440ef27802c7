/*
 * Robolectric tests for FunctionActivity's feature settings (umbrella, coat and temperature rules
 * with threshold bars) and notification settings (ongoing notification, warnings, hour, repeat).
 * Each test opens the screen from an intent action and works it with real clicks, touch events on
 * seek bars and dialog buttons. It then reads AppPreferences and the alarms scheduled through
 * AlarmManager. The helpers always act on the fragment currently in container_view, and
 * assertOneAlarm ties the chosen hour, the repeat interval, the alarm target and the stored alarm
 * hour together.
 */
package com.dallavan.weatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.fragments.FeatureSettingFragment;
import com.dallavan.weatherapp.fragments.NotificationSettingFragment;
import com.dallavan.weatherapp.receivers.AlarmReceiver;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Prepare your day and the notification settings, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Scales repeat hours to the alarm interval in milliseconds, so 24 hours is 86,400,000.
     */
    private static final long HOUR = 3600000L;
    private AppPreferences prefs;

    /** The unit flags outlive a test's application: start from °C. */
    @Before
    public void freshInstall() {
        prefs = AppPreferences.getInstance();
        WeatherUtils.applyOption("EXTRA_OPTION_TEMPERATURE", true);
    }

    @Test
    public void prepareYourDayTogglesRulesMovesBarsAndOpensNotificationSettings() {
        MainActivity main = AppHarness.launch().get();
        // The drawer item only starts FunctionActivity, so the test builds that activity itself
        // from the started intent's action.
        main.findViewById(R.id.nav_prepare).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FunctionActivity.class.getName(), intent.getComponent().getClassName());
        FunctionActivity act = open(intent.getAction());
        assertTrue(top(act) instanceof FeatureSettingFragment);
        int[] radios = {R.id.enable_umbrella, R.id.enable_coat, R.id.enable_high_temp, R.id.enable_low_temp};
        String[] keys = {"enable_umbrella", "enable_coat", "enable_high_temp", "enable_low_temp"};
        // Each rule starts on; the reads use the opposite default, so a missing key fails instead
        // of passing.
        for (int i = 0; i < radios.length; i++) {
            RadioButton rule = act.findViewById(radios[i]);
            assertTrue(rule.isChecked());
            rule.performClick();
            assertFalse(rule.isChecked());
            assertFalse(prefs.getBoolean(keys[i], true));
            rule.performClick();
            assertTrue(rule.isChecked());
            assertTrue(prefs.getBoolean(keys[i], false));
        }
        assertEquals("50%", text(act, R.id.value_umbrella));
        assertEquals("16°", text(act, R.id.value_coat_temp));
        // A tap at the right end of the umbrella bar sets the highest value, shown as 100% and
        // stored as 100.
        tap(act.findViewById(R.id.sb_umbrella), 1f);
        assertEquals("100%", text(act, R.id.value_umbrella));
        assertEquals(100, prefs.getInt("value_umbrella", -1));

        Toolbar toolbar = act.findViewById(R.id.toolbar);
        // The toolbar action swaps in the notification settings, and back must pop to the feature
        // settings while the activity stays open.
        toolbar.getMenu().performIdentifierAction(R.id.action_notification, 0);
        AppHarness.idle();
        assertTrue(top(act) instanceof NotificationSettingFragment);
        act.onBackPressed();
        AppHarness.idle();
        assertTrue(top(act) instanceof FeatureSettingFragment);
        assertFalse(act.isFinishing());
    }

    @Test
    public void notificationSettingsStoreEachChoiceAndSendIt() {
        AppHarness.createService();
        FunctionActivity act = open(FunctionActivity.ACTION_NOTIFICATION_SETTING);
        // Clearing the queue means the next started service is the one sent by the switch.
        shadowOf(AppHarness.app()).clearStartedServices();
        // Each click of the switch flips the setting and sends the matching stop or start action
        // to the service.
        click(act, R.id.switch_notification);
        assertEquals("ACTION_STOP_NOTIFICATION", shadowOf(AppHarness.app()).getNextStartedService().getAction());
        assertFalse(prefs.getBoolean("ENABLE_WEATHER_NOTIFICATION", true));
        click(act, R.id.switch_notification);
        assertEquals("ACTION_START_NOTIFICATION", shadowOf(AppHarness.app()).getNextStartedService().getAction());
        assertTrue(prefs.getBoolean("ENABLE_WEATHER_NOTIFICATION", false));

        // With warnings on by default, exactly one alarm is set, at 7:00 and every 24 hours.
        assertOneAlarm(7, 24);
        click(act, R.id.switch_warning);
        assertFalse(prefs.getBoolean("enable_warning_notification", true));
        assertTrue(alarms().isEmpty());
        click(act, R.id.switch_warning);
        assertTrue(prefs.getBoolean("enable_warning_notification", false));
        assertOneAlarm(7, 24);

        click(act, R.id.switch_vibrate);
        assertFalse(prefs.getBoolean("enable_notification_vibrate", true));
        click(act, R.id.switch_sound);
        assertFalse(prefs.getBoolean("enable_notification_ringtone", true));

        assertEquals("7:00 AM", text(act, R.id.time_notification));
        // Two steps up from 7 give 9, which is stored and moves the alarm to 9:00.
        pickHour(act, 2);
        assertEquals("9:00 AM", text(act, R.id.time_notification));
        assertEquals(9, prefs.getInt("warning_time_of_day", -1));
        assertOneAlarm(9, 24);

        assertEquals("24 hours", text(act, R.id.time_repeat));
        // Option 1 is 8 hours, so the alarm keeps 9:00 and repeats every 8 hours.
        pickRepeat(act, 1);
        assertEquals("8 hours", text(act, R.id.time_repeat));
        assertEquals(8, prefs.getInt("warning_time_repeat", -1));
        assertOneAlarm(9, 8);
    }

    /** Option index <-> hours 4/8/12/24, shown on opening and stored on choosing. */
    @Test
    public void repeatIntervalMapsBothWays() {
        int[] hours = {4, 8, 12, 24};
        String[] shown = {"4 hours", "8 hours", "12 hours", "24 hours"};
        for (int i = 0; i < hours.length; i++) {
            prefs.putInt("warning_time_repeat", hours[i]);
            FunctionActivity act = open(FunctionActivity.ACTION_NOTIFICATION_SETTING);
            assertEquals(shown[i], text(act, R.id.time_repeat));
            // (i + 1) % 4 picks the next option and wraps 3 to 0; the checked position must equal
            // i, which proves the stored hours were mapped back to their index.
            int pick = (i + 1) % 4;
            assertEquals(i, pickRepeat(act, pick));
            assertEquals(shown[pick], text(act, R.id.time_repeat));
            assertEquals(hours[pick], prefs.getInt("warning_time_repeat", -1));
        }
        // 6 hours is not one of the four options, and the screen shows 24 hours for it.
        prefs.putInt("warning_time_repeat", 6);
        assertEquals("24 hours", text(open(FunctionActivity.ACTION_NOTIFICATION_SETTING), R.id.time_repeat));
    }

    /** Re-picking the hour keeps the alarm; while off, choices are stored and set on re-enabling. */
    @Test
    public void alarmFollowsChoicesMadeWhileWarningsAreOff() {
        AppHarness.createService();
        FunctionActivity act = open(FunctionActivity.ACTION_NOTIFICATION_SETTING);
        // Zero steps confirms 7 again, and the alarm must stay single instead of being added
        // twice.
        pickHour(act, 0);
        assertOneAlarm(7, 24);
        // With warnings off, the hour 9 and interval option 0 (4 hours) are stored without setting
        // an alarm; two steps down then bring the hour back to 7.
        click(act, R.id.switch_warning);
        pickHour(act, 2);
        pickRepeat(act, 0);
        assertTrue(alarms().isEmpty());
        assertEquals(9, prefs.getInt("warning_time_of_day", -1));
        pickHour(act, -2);
        assertEquals("7:00 AM", text(act, R.id.time_notification));
        assertEquals(7, prefs.getInt("warning_time_of_day", -1));
        click(act, R.id.switch_warning);
        // Re-enabling sets the alarm from the stored choices: 7:00 every 4 hours.
        assertOneAlarm(7, 4);
    }

    /** Bar position <-> threshold in °C (stored), shown in the unit the drawer chose. */
    @Test
    public void thresholdBarsMapPositionToDegrees() {
        prefs.putInt("value_coat_temp", 10);
        prefs.putInt("value_high_temp", 40);
        prefs.putInt("value_low_temp", -5);
        FunctionActivity act = open(FunctionActivity.ACTION_FEATURE_SETTING);
        // Progress is the stored °C minus each bar's minimum: coat 10 - (-1) = 11, high 40 - 30 =
        // 10, low -5 - (-20) = 15.
        assertEquals(11, ((SeekBar) act.findViewById(R.id.sb_coat)).getProgress());
        assertEquals(10, ((SeekBar) act.findViewById(R.id.sb_high_temp)).getProgress());
        assertEquals(15, ((SeekBar) act.findViewById(R.id.sb_low_temp)).getProgress());
        // Order is current coat, high and low, then the min and max of each bar: coat -1..32, high
        // 30..50, low -20..20.
        assertTexts(act, "10°", "40°", "-5°", "-1°", "32°", "30°", "50°", "-20°", "20°");
        tap(act.findViewById(R.id.sb_coat), 0f);
        tap(act.findViewById(R.id.sb_high_temp), 1f);
        tap(act.findViewById(R.id.sb_low_temp), 0f);
        // Coat at its left end gives -1, high at its right end gives 50, and low at its left end
        // gives -20.
        assertTexts(act, "-1°", "50°", "-20°", "-1°", "32°", "30°", "50°", "-20°", "20°");
        assertEquals(-1, prefs.getInt("value_coat_temp", 99));
        assertEquals(50, prefs.getInt("value_high_temp", 99));
        assertEquals(-20, prefs.getInt("value_low_temp", 99));

        // Switching to °F changes only the shown texts, since the thresholds stay stored in °C.
        WeatherUtils.applyOption("EXTRA_OPTION_TEMPERATURE", false);
        try {
            act = open(FunctionActivity.ACTION_FEATURE_SETTING);
            // Values are shown as °C × 9/5 + 32 rounded, so -1 gives 30.2 → 30°, 32 gives 89.6 →
            // 90°, 50 gives 122° and -20 gives -4°.
            assertTexts(act, "30°", "122°", "-4°", "30°", "90°", "86°", "122°", "-4°", "68°");
            tap(act.findViewById(R.id.sb_coat), 1f);
            tap(act.findViewById(R.id.sb_low_temp), 1f);
            assertEquals("90°", text(act, R.id.value_coat_temp));
            // The right end of the coat bar still stores 32 °C while 90° is shown.
            assertEquals(32, prefs.getInt("value_coat_temp", 99));
            assertEquals("68°", text(act, R.id.value_low_temp));
            assertEquals(20, prefs.getInt("value_low_temp", 99));
        } finally {
            // Restores °C even when an assertion above fails, so later tests do not start in °F.
            WeatherUtils.applyOption("EXTRA_OPTION_TEMPERATURE", true);
        }
    }

    private static void assertTexts(FunctionActivity act, String... expected) {
        // The ids follow assertTexts' argument order: three current values, then the min and max
        // pairs for coat, high and low.
        int[] ids = {R.id.value_coat_temp, R.id.value_high_temp, R.id.value_low_temp, R.id.min_coat_temp,
                R.id.max_coat_temp, R.id.min_high_temp, R.id.max_high_temp, R.id.min_low_temp, R.id.max_low_temp};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(act, ids[i]));
        }
    }

    private static FunctionActivity open(String action) {
        FunctionActivity act = Robolectric.buildActivity(FunctionActivity.class, new Intent(action)).setup().get();
        // Idling lets the fragment for the action be added, so top() finds it.
        AppHarness.idle();
        return act;
    }

    private static Fragment top(FunctionActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.container_view);
    }

    private static String text(FunctionActivity act, int id) {
        // The text is trimmed, so padding spaces around a value do not affect comparisons.
        return ((TextView) top(act).getView().findViewById(id)).getText().toString().trim();
    }

    private static void click(FunctionActivity act, int id) {
        top(act).getView().findViewById(id).performClick();
    }

    /** A finger tap at a fraction of the bar's track. */
    private static void tap(View bar, float fraction) {
        // x lies on the track between the paddings: fraction 0 is the left padding, and fraction 1
        // is the width minus the right padding.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 40 ms apart act as a tap, which moves the bar to that
        // point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Opens the hour dialog, steps it up (+) or down (-), and confirms. */
    private static void pickHour(FunctionActivity act, int steps) {
        click(act, R.id.select_time_notification);
        AppHarness.idle();
        // The hour picker is a DialogFragment tagged "DialogSelectTime", and its buttons live in
        // the dialog window's decor view.
        View dialog = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("DialogSelectTime"))
                .getDialog().getWindow().getDecorView();
        for (int i = 0; i < Math.abs(steps); i++) {
            // Each step is one click on up or down; zero steps only confirms the hour already
            // shown.
            dialog.findViewById(steps > 0 ? R.id.btn_up : R.id.btn_down).performClick();
        }
        dialog.findViewById(R.id.btn_yes).performClick();
        AppHarness.idle();
    }

    /** Opens the interval list, picks an option; returns the option that was checked. */
    private static int pickRepeat(FunctionActivity act, int index) {
        click(act, R.id.select_time_repeat);
        AppHarness.idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The checked position is read before the click, so it reflects the interval stored when
        // the list opened.
        int checked = list.getListView().getCheckedItemPosition();
        list.getListView().performItemClick(null, index, index);
        AppHarness.idle();
        // Picking an option must also close the list.
        assertFalse(list.isShowing());
        return checked;
    }

    private static List<ScheduledAlarm> alarms() {
        AlarmManager am = (AlarmManager) AppHarness.app().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms();
    }

    private void assertOneAlarm(int hour, int repeatHours) {
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        // The trigger time is read in the default time zone, and it must fall exactly on the hour.
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(repeatHours * HOUR, alarms.get(0).interval);
        // The alarm's pending intent must target AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The hour the alarm was set for is stored under its own key, and it must match the alarm.
        assertEquals(hour, prefs.getInt("alarm_time_of_day", -1));
    }
}
