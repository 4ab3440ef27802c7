/*
 * Drives the widgets screen opened from the drawer. The drawer item's intent is replayed into
 * FunctionActivity, whose top fragment holds a Widget tab and a Notification tab, each a child
 * fragment with a list. Tapping a widget row shows a step guide, unless the Robolectric
 * AppWidgetManager reports pin support, in which case a pin is requested. Tapping a style opens a
 * bottom sheet whose apply button starts WeatherService and stores the chosen position. Helpers
 * find the top fragment, the list of a given child page, and a laid-out row after scrolling.
 */
package com.dallavan.weatherapp;

import static com.dallavan.weatherapp.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.fragments.WidgetGuideFragment;
import com.dallavan.weatherapp.fragments.WidgetListFragment;
import com.dallavan.weatherapp.fragments.WidgetListFragment2;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The widgets screen opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsScreenTest {

    @Test
    public void widgetsTabPinsOrGuidesAndNotificationsTabAppliesAStyle() {
        MainActivity main = AppHarness.launch().get();
        main.findViewById(R.id.nav_widget).performClick();
        // Robolectric only records the drawer's intent, so the test builds FunctionActivity from
        // it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FunctionActivity.ACTION_WIDGET, intent.getAction());
        FunctionActivity act = Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
        AppHarness.idle();
        // The tab fragment is kept so later steps can check, by identity, that the guide and the
        // pin request both return to this same instance.
        Fragment tabsScreen = top(act);
        TabLayout tabs = act.findViewById(R.id.tab_layout);
        assertEquals("Widget", tabs.getTabAt(0).getText().toString());
        assertEquals("Notification", tabs.getTabAt(1).getText().toString());

        RecyclerView widgets = list(tabsScreen, WidgetListFragment2.class);
        String[] names = {"Widget 4x1", "Widget 4x2", "Hourly", "Daily", "Widget 4x3", "Widget 4x4",
                "Background 1", "Background 2"};
        // The row count must match the eight expected names, in this order.
        assertEquals(names.length, widgets.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(widgets, i), R.id.tv_widget_list_name));
        }

        // No pinning on this launcher: the four-step guide, "Next" until the last step.
        row(widgets, 2).performClick();
        AppHarness.idle();
        assertTrue(top(act) instanceof WidgetGuideFragment);
        View guide = top(act).getView();
        TextView next = guide.findViewById(R.id.btn_next);
        // Three clicks on "Next" move from step 0 to step 3. The button then reads "Got it".
        for (int step = 0; step < 3; step++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            AppHarness.idle();
        }
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Got it", next.getText().toString());
        // "Got it" closes the guide and brings back the same tab fragment.
        next.performClick();
        AppHarness.idle();
        assertSame(tabsScreen, top(act));

        // Pinning supported: the tapped widget is requested, no guide.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(act);
        shadowOf(widgetManager).setRequestPinAppWidgetSupported(true);
        row(widgets, 3).performClick();
        AppHarness.idle();
        // After tapping row 3 (Daily), exactly one widget id must exist for WeatherWidgetDaily,
        // and no guide may open.
        assertEquals(1, widgetManager.getAppWidgetIds(new ComponentName(act, WeatherWidgetDaily.class)).length);
        assertSame(tabsScreen, top(act));

        tabs.getTabAt(1).select();
        AppHarness.idle();
        RecyclerView styles = list(tabsScreen, WidgetListFragment.class);
        assertEquals(4, styles.getAdapter().getItemCount());
        assertEquals("Style 3", text(row(styles, 2), R.id.tv_widget_name));
        // Style row 0 is marked as applied before any choice is made.
        assertEquals(View.VISIBLE, row(styles, 0).findViewById(R.id.tv_widget_applied).getVisibility());
        // The notification is disabled first, so the test can check that apply turns it back on.
        AppPreferences.getInstance().putBoolean("ENABLE_WEATHER_NOTIFICATION", false);
        row(styles, 2).performClick();
        AppHarness.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        // Earlier service starts are cleared so the next started service read below is the one
        // from apply.
        shadowOf(AppHarness.app()).clearStartedServices();
        sheet.findViewById(R.id.btn_apply).performClick();
        Intent start = shadowOf(AppHarness.app()).getNextStartedService();
        assertEquals(WeatherService.class.getName(), start.getComponent().getClassName());
        assertEquals(WeatherService.ACTION_START_NOTIFICATION, start.getAction());
        // The stored position is the tapped row's index, 2.
        assertEquals(2, AppPreferences.getInstance().getInt("notification_position", -1));
        assertTrue(AppPreferences.getInstance().getBoolean("ENABLE_WEATHER_NOTIFICATION", false));
        assertFalse(sheet.isShowing());
        AppHarness.idle();
        // After idling, the applied marker must move from row 0 to row 2.
        assertEquals(View.VISIBLE, row(styles, 2).findViewById(R.id.tv_widget_applied).getVisibility());
        assertEquals(View.GONE, row(styles, 0).findViewById(R.id.tv_widget_applied).getVisibility());
    }

    private static Fragment top(FunctionActivity act) {
        // container_view holds whichever screen is on top: the tab fragment or the guide.
        return act.getSupportFragmentManager().findFragmentById(R.id.container_view);
    }

    private static RecyclerView list(Fragment tabsScreen, Class<?> page) {
        // Child pages are matched by class, not by position, so the tab order does not matter
        // here.
        for (Fragment f : tabsScreen.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.rv_widgets);
            }
        }
        // An absent page fails the test with its class name instead of a null view.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** Scrolls the list to a position and returns its laid-out row. */
    private static View row(final RecyclerView list, final int position) {
        // A row off screen has no view holder, so the list is scrolled there and the test waits
        // until layout produces one.
        list.scrollToPosition(position);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
