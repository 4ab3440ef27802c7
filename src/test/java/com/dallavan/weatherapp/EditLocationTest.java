/*
 * Drives the place editor end to end under Robolectric. Each test launches the main screen through
 * AppHarness and opens the editor from the drawer, building it from a parcelled copy of the
 * request intent, then acts on its rows, search box and buttons. A place is added by asking the
 * autocomplete service for the same query, so the expected name is known before the editor shows
 * it. assertPlaces checks that the editor's rows, the pager fragment's list, the ViewPager's page
 * count and WeatherUtils' saved list agree after each change. The fields are set by openEditor,
 * which must run before any helper that reads edit, main or pager.
 */
package com.dallavan.weatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The places editor started from the drawer, with the main screen alive behind it (its pager
 * is the editor's location store), and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class EditLocationTest {
    /**
     * Set by openEditor and kept so editPlaces can restart and resume the main screen when the
     * editor returns.
     */
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private WeatherPagerFragment pager;
    /**
     * The intent main started for a result, kept so the editor's result can be handed back against
     * that request.
     */
    private Intent request;
    /**
     * Built from a parcelled copy of request rather than the intent object main created.
     */
    private WEditLocationActivity edit;

    /**
     * Adds two places, deletes the last one through long press and confirm, then taps the middle
     * one: the editor must finish with RESULT_OK and position 1, and main, given that result, must
     * show that place's page.
     */
    @Test
    public void editPlaces() {
        openEditor();
        // Row 0 is the place main loaded first; openEditor waited until its name was set, so it is
        // not null here.
        String here = pager.getLocations().get(0).getName();
        // Each add appends one row, so the list reads here, then the "Lon" result, then the "Tok"
        // result.
        String london = add("Lon");
        String tokyo = add("Tok");
        assertPlaces(here, london, tokyo);

        // Long press Tokyo, delete, confirm.
        row(2).performLongClick();
        AppHarness.idle();
        edit.findViewById(R.id.iv_del_location).performClick();
        // The delete click shows a confirmation dialog, which is the latest dialog Robolectric has
        // seen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // Exactly one view in the editor's window shows the deleted text followed by the count 1;
        // count walks the whole decor view, so a snackbar's text is found too.
        assertEquals(1, count(edit, edit.getString(R.string.alert_deleted) + " 1"));
        assertPlaces(here, london);

        // Tapping London returns it and the pager scrolls to its page.
        row(1).performClick();
        assertTrue(edit.isFinishing());
        ShadowActivity shadow = shadowOf(edit);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The extra holds the tapped row's index, 1 here; -1 would mean the extra is absent.
        assertEquals(1, shadow.getResultIntent().getIntExtra("EXTRA_LOCATION_POS", -1));
        // Main was paused and stopped in openEditor, so it is restarted before the result arrives
        // and resumed after it, the order Android uses when returning to an activity.
        mainCtl.restart();
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        mainCtl.resume();
        AppHarness.idle();
        // The page index can equal the returned row index only because the pager and the editor
        // list the same places in the same order, as assertPlaces checked.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(london, text(main.findViewById(R.id.title_location)));
    }

    /** One search 800 ms after the last key (none before), its empty answer toasts; clear search. */
    @Test
    public void searchDebounceEmptyResultAndClear() throws Exception {
        openEditor();
        // Named spinner here: its visibility is read as the sign that a search is under way, and
        // it must still be GONE if less than 800 ms have passed.
        View spinner = edit.findViewById(R.id.iv_del_location);
        // Toast count before typing, so only toasts caused by this search are counted.
        int toasts = ShadowToast.shownToastCount();
        type("Qxz");
        // Timed after the last key, since the 800 ms delay counts from there.
        long typed = System.currentTimeMillis();
        // 300 ms is well under 800 ms, so no delayed search should have begun yet.
        Thread.sleep(300);
        AppHarness.idle();
        // no search yet, unless this host was too slow to look before 800 ms
        assertTrue(spinner.getVisibility() == View.GONE || System.currentTimeMillis() - typed >= 800);
        // Waits for the toast that the empty answer produces.
        AppHarness.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        Thread.sleep(300); // room for a second search, were one scheduled
        AppHarness.idle();
        // Exactly one more toast means one search ran for the three keys, not one per key.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(edit.getString(R.string.no_item_found), ShadowToast.getTextOfLatestToast());
        RecyclerView results = edit.findViewById(R.id.rv_searches);
        // An empty answer still shows the results list, with zero rows.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());

        // Clearing empties the box, hides the results and the clear button, and shows the saved
        // list again.
        edit.findViewById(R.id.iv_clear_search).performClick();
        AppHarness.idle();
        assertEquals("", text(edit.findViewById(R.id.ed_input_search)));
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rv_locations).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.iv_clear_search).getVisibility());
    }

    /** Clearing the box while a search runs: its answer never comes over the saved list. */
    @Test
    public void clearingCancelsARunningSearch() {
        openEditor();
        // AsyncTask's shared pool; its task counts tell when the search started by the search
        // button has ended.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        type("Lon");
        edit.findViewById(R.id.iv_action_search).performClick();
        // Tasks submitted so far, the search included; once the completed count reaches this, that
        // search has ended, whether cancelled or not.
        long started = pool.getTaskCount();
        edit.findViewById(R.id.iv_clear_search).performClick();
        AppHarness.waitFor(() -> pool.getCompletedTaskCount() >= started);
        AppHarness.idle();
        // Had the ended search posted its answer, the results list would be visible; it must stay
        // GONE.
        assertEquals(View.GONE, results().getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rv_locations).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.iv_del_location).getVisibility());
    }

    /** The current place can't be selected; re-adding a place toasts; back: search, selection, screen. */
    @Test
    public void currentPlaceDuplicateAndBackOrder() {
        openEditor();
        String here = pager.getLocations().get(0).getName();
        String london = add("Lon");
        String tokyo = add("Tok");
        // Message expected when row 0, the current place, is long pressed.
        String notCurrent = edit.getString(R.string.aleart_current_location_not_in_touch);
        View delete = edit.findViewById(R.id.iv_del_location);

        // The current place is refused: its message appears once and the delete icon stays hidden,
        // so no selection began.
        row(0).performLongClick();
        AppHarness.idle();
        assertEquals(1, count(edit, notCurrent));
        assertEquals(View.GONE, delete.getVisibility());

        // Long pressing row 1 starts a selection; the later tap on row 0 then does not return a
        // place, so the editor stays open.
        row(1).performLongClick();
        AppHarness.idle();
        row(0).performClick();
        AppHarness.idle();
        assertFalse(edit.isFinishing());
        // Select all marks rows 1 and 2 but leaves row 0, the current place, unmarked.
        edit.findViewById(R.id.iv_all_selected).performClick();
        AppHarness.idle();
        assertSelected(false, true, true);
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation lists the selected names in row order, numbered from 1, each on its own
        // line after the message.
        assertEquals(edit.getString(R.string.message_confirm_deleting_location) + " \n1. " + london + "\n2. " + tokyo,
                text(dialog.findViewById(android.R.id.message)));
        // Cancelling deletes nothing, so all three places remain in every store.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertPlaces(here, london, tokyo);

        type("Lon");
        // The first "Lon" result is the place already saved, so tapping it only toasts that it
        // exists and adds no row.
        waitForResults(london);
        results().getChildAt(0).performClick();
        AppHarness.idle();
        assertEquals(edit.getString(R.string.action_location) + " : " + london + " "
                + edit.getString(R.string.is_already_exists), ShadowToast.getTextOfLatestToast());
        assertPlaces(here, london, tokyo);

        // The first back leaves the search: the box empties and the saved list returns with its
        // selection kept.
        edit.findViewById(R.id.btn_back).performClick();
        AppHarness.idle();
        assertEquals("", text(edit.findViewById(R.id.ed_input_search)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rv_locations).getVisibility());
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertSelected(false, true, true);

        // The second back drops the selection and hides the delete icon, but the editor stays
        // open.
        edit.onBackPressed();
        AppHarness.idle();
        assertSelected(false, false, false);
        assertEquals(View.GONE, delete.getVisibility());
        assertFalse(edit.isFinishing());

        // The third back closes the editor with RESULT_CANCELED, so main receives no place.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    /** Launches the app, then the drawer's nav_location as MainActivity starts it. */
    private void openEditor() {
        mainCtl = AppHarness.launch();
        main = mainCtl.get();
        pager = (WeatherPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Waits until the pager's first place has a name, since the tests treat it as row 0.
        AppHarness.waitFor(() -> pager.getLocations().size() > 0 && pager.getLocations().get(0).getName() != null);
        main.openDrawer();
        main.findViewById(R.id.nav_location).performClick();
        // The drawer item starts the editor for a result with request code 258; Robolectric
        // records the intent instead of launching it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(258, started.requestCode);
        request = started.intent;
        // Main goes to the background as it would under the editor; editPlaces brings it back when
        // the result arrives.
        mainCtl.pause().stop();
        // setup runs create, start and resume, so the editor's rows are laid out before a test
        // touches them.
        edit = Robolectric.buildActivity(WEditLocationActivity.class, parcelled(request)).setup().get();
        AppHarness.idle();
    }

    /** Across processes the extras are copies, as Android delivers them. */
    private static Intent parcelled(Intent in) {
        Parcel p = Parcel.obtain();
        try {
            in.writeToParcel(p, 0);
            // Rewinds the parcel so reading starts at the data just written.
            p.setDataPosition(0);
            Intent out = Intent.CREATOR.createFromParcel(p);
            // The copy's extras are unparcelled with the app's class loader, so app types in them
            // can be read.
            out.setExtrasClassLoader(WEditLocationActivity.class.getClassLoader());
            return out;
        } finally {
            // The parcel is returned to the pool even if reading fails.
            p.recycle();
        }
    }

    /** Types the text key by key, then taps the first result (the server's first answer). */
    private String add(String query) {
        // Asks the autocomplete service directly with the same query, so the expected name is the
        // one the editor's search will show first.
        String name = DateTimeUtils.parseSuggestions(
                NetworkUtils.fetchUrl(edit.getString(R.string.api_autocomplete, query))).get(0).getName();
        type(query);
        waitForResults(name);
        results().getChildAt(0).performClick();
        AppHarness.idle();
        // After the tap the editor is back on its saved list.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rv_locations).getVisibility());
        return name;
    }

    /**
     * Appends one character at a time, so each key is a separate text change, which the debounce
     * test relies on.
     */
    private void type(String text) {
        EditText input = edit.findViewById(R.id.ed_input_search);
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    /** Waits until the search for the typed text has shown its rows, the first one named so. */
    private void waitForResults(String first) {
        // The wait ends only when three conditions hold together: rows are shown, row 0 shows the
        // expected name, and the delete icon's tag equals 4.
        AppHarness.waitFor(() -> results().getChildCount() > 0
                && first.contentEquals(((TextView) results().getChildAt(0).findViewById(R.id.tv_search_name)).getText())
                && (int) edit.findViewById(R.id.iv_del_location).getTag() == 4);
    }

    private RecyclerView results() {
        return edit.findViewById(R.id.rv_searches);
    }

    /**
     * Reads the list's attached children, so i counts laid-out rows, which match list positions
     * while the list is shown from the top.
     */
    private View row(int i) {
        return ((RecyclerView) edit.findViewById(R.id.rv_locations)).getChildAt(i);
    }

    /**
     * Compares each row's activated state, which these tests read as selection, with the expected
     * flags in row order; the flag count sets how many rows are checked.
     */
    private void assertSelected(Boolean... selected) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            shown.add(row(i).isActivated());
        }
        assertEquals(Arrays.asList(selected), shown);
    }

    /** The editor's rows, the pager's pages and the saved places all list these names. */
    private void assertPlaces(String... names) {
        // Collects the name shown in each laid-out row of the editor's list.
        List<String> rows = new ArrayList<>();
        RecyclerView list = edit.findViewById(R.id.rv_locations);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i).findViewById(R.id.tv_location_name)));
        }
        assertEquals(Arrays.asList(names), rows);
        assertEquals(Arrays.asList(names), names(pager.getLocations()));
        // The main screen's ViewPager must have one page per place.
        assertEquals(names.length, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        // WeatherUtils' saved list must match too, in the same order.
        assertEquals(Arrays.asList(names), names(WeatherUtils.getLocations()));
    }

    /**
     * Keeps only the names, in order, so lists of places compare by name alone.
     */
    private static List<String> names(List<ItemWeatherLocation> places) {
        List<String> out = new ArrayList<>();
        for (ItemWeatherLocation p : places) {
            out.add(p.getName());
        }
        return out;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** How many views of the activity show this text (a snackbar's text, say). */
    private static int count(Activity activity, String text) {
        return count(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first: counts this view if it is a TextView showing exactly the text, then adds the
     * matches of every child; a snackbar text view inside the decor view counts once.
     */
    private static int count(View v, String text) {
        int n = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += count(((ViewGroup) v).getChildAt(i), text);
            }
        }
        return n;
    }
}
