/*
 * Lets the user manage a list of saved weather locations. Typing in the search box schedules a
 * delayed SearchLocationTask, and its results replace the saved list on screen; tapping a result
 * adds it to the list and to the location store. Saved entries can be multi-selected through
 * LocationAdapter and deleted after a confirmation dialog, with the store told which positions
 * were removed. The delete button also serves as a spinning "searching" indicator: its tag records
 * which role it is in, and pendingRefresh carries the end of a search through to the next layout
 * pass of the results list. Editing an entry ends the activity and returns that entry with its
 * position to the caller.
 */
package com.dallavan.weatherapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.weatherapp.adapters.LocationAdapter;
import com.dallavan.weatherapp.adapters.SearchAdapter;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.listeners.LocationErrorListener;
import com.dallavan.weatherapp.listeners.AppEventBus;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.tasks.SearchLocationTask;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WEditLocationActivity extends AppCompatActivity implements TextWatcher,
        View.OnClickListener, LocationAdapter.LocationAdapterListener,
        SearchAdapter.SearchAdapterListener, SearchLocationTask.SearchResultListener
{

    private static final String TAG = "WEditLocationActivity";

    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();
    /**
     * This is the same list object that SearchAdapter was built with, so onResults refills
     * it in place instead of assigning a new list, which the adapter would never see.
     */
    private ArrayList<ItemWeatherLocation> searchResults = new ArrayList<>();

    /**
     * Tag values stored on deleteButton: 4 means it acts as a delete button, 5 means it is showing
     * the search spinner and must ignore taps.
     */
    private static final int DELETE_MODE_TAG = 4;
    private static final int RELOAD_MODE_TAG = 5;

    private RecyclerView locationRecycler;
    private RecyclerView searchRecycler;
    private LocationAdapter locationAdapter;
    private SearchAdapter searchAdapter;
    private String keyword = "";
    private EditText searchInput;
    private ImageView clearButton;
    private ImageView deleteButton;
    private ImageView selectAllButton;
    private CoordinatorLayout coordinatorLayout;
    private LocationErrorListener store = null;
    private TextView notifyText;
    /**
     * A cancelled Timer cannot be scheduled again, so afterTextChanged cancels this one and
     * replaces it on every edit.
     */
    private Timer searchTimer = new Timer();
    private AsyncTask<?, ?, ?> searchTask;
    private static final long SEARCH_DELAY_MS = 800;
    /**
     * Set when new search results arrive, and cleared by the results list's layout manager once
     * those rows have been laid out.
     */
    private  boolean pendingRefresh = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_edit_location);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        store = AppEventBus.getInstance().getLocationStore();
        loadLocationsFromIntent();
        initViews();
        initPlaceholder();
    }

    private void loadLocationsFromIntent() {
        if (getIntent() == null) return;
        // This must run before initViews, because LocationAdapter is built around whatever list
        // this field holds at that moment.
        locations = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION");
    }

    private void initViews() {

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        notifyText = findViewById(R.id.text_notify);

        locationRecycler = findViewById(R.id.rv_locations);
        locationRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        locationAdapter = new LocationAdapter(this, locations).setListener(this);
        locationRecycler.setAdapter(locationAdapter);

        searchRecycler = findViewById(R.id.rv_searches);
        // The spinner is switched back to the delete state only after the results list has
        // actually laid out its new rows, and not at the moment the data arrives.
        searchRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                AppLog.logDebug(TAG, "onLayoutChildren done="+ pendingRefresh);

                if(pendingRefresh){
                    showDeleteState();
                    pendingRefresh = false;
                }
            }
        });
        searchAdapter = new SearchAdapter(this, searchResults).setListener(this);
        searchRecycler.setAdapter(searchAdapter);

        searchInput = findViewById(R.id.ed_input_search);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    triggerSearch();
                    WeatherUtils.hideKeyboard(WEditLocationActivity.this, searchInput);
                    return true;
                }
                return false;
            }
        });
        clearButton = findViewById(R.id.iv_clear_search);
        clearButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.iv_del_location);
        deleteButton.setTag(DELETE_MODE_TAG);
        deleteButton.setOnClickListener(this);

        selectAllButton = findViewById(R.id.iv_all_selected);
        selectAllButton.setOnClickListener(this);
        // Delete and select-all stay hidden until LocationAdapter reports that selection mode has
        // started.
        setSelectionVisible(false);

        findViewById(R.id.btn_back).setOnClickListener(this);

        findViewById(R.id.iv_action_search).setOnClickListener(this);

        updateClearButton();
        showSearchResults(false);
    }

    private void showSearchResults(boolean show){
        if(show){
            searchRecycler.setVisibility(View.VISIBLE);
            locationRecycler.setVisibility(View.GONE);
            notifyText.setVisibility(View.GONE);
        }
        else {
            searchRecycler.setVisibility(View.GONE);
            locationRecycler.setVisibility(View.VISIBLE);
            notifyText.setVisibility(View.VISIBLE);
        }
    }

    private void triggerSearch()
    {
        performSearch();
    }

    private void performSearch()
    {
        AppLog.logDebug(TAG, "performSearch22="+keyword);
        // An empty keyword does nothing, which also covers the delayed timer firing after the box
        // has been cleared.
        if (keyword.isEmpty())
            return;

        showSearchingState();

        // Running on the thread-pool executor lets the search start at once, instead of waiting
        // behind other AsyncTasks on the default serial executor.
        searchTask = new SearchLocationTask(this)
                .setListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
    }

    private void showSearchingState(){

        deleteButton.setImageResource(R.drawable.ic_reload_searching);
        deleteButton.setTag(RELOAD_MODE_TAG);
        deleteButton.setVisibility(View.VISIBLE);
        // While the spinner shows, the button cannot be clicked, and onClick also ignores it
        // because the tag is RELOAD_MODE_TAG.
        deleteButton.setClickable(false);

        selectAllButton.setVisibility(View.GONE);

        WeatherUtils.startAnimation(deleteButton);
    }

    /**
     * The button ends up hidden here; it only reappears when setSelectionVisible(true) is called
     * later.
     */
    private void showDeleteState(){
        WeatherUtils.stopAnimation(deleteButton);
        deleteButton.setVisibility(View.GONE);
        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setClickable(true);
        deleteButton.setTag(DELETE_MODE_TAG);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Any edit switches the screen to the results list, and afterTextChanged switches back if
        // the text ends up empty.
        showSearchResults(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        keyword = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This debounces the search so it runs 800 ms after the last edit. For example, if "Ha" is
        // typed and then "Han" within 800 ms, the first timer is cancelled and only "Han" is
        // searched.
        searchTimer.cancel();
        searchTimer = new Timer();

        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                searchFromTimer();
            }
        }, SEARCH_DELAY_MS);

        keyword = s.toString();
        // An emptied box also cancels a running search and stops its spinner, so no late results
        // come back over the saved list.
        if(keyword.isEmpty()) {
            showSearchResults(false);
            if (searchTask != null) searchTask.cancel(true);
            if ((int) deleteButton.getTag() == RELOAD_MODE_TAG) showDeleteState();
        }

        updateClearButton();
    }

    private void searchFromTimer(){
        // A TimerTask runs on the timer's own background thread, so the search and the view
        // changes it causes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerSearch();
            }
        });
    }

    private void updateClearButton() {
        clearButton.setVisibility(keyword.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResults(ArrayList<ItemWeatherLocation> data) {

        AppLog.logDebug(TAG, "onLoadSuggestLocationDone="+data.size());
        // An empty result still replaces the list, which leaves it blank, and adds a toast.
        if(data.size() <= 0)
            Toast.makeText(getApplicationContext(),getString(R.string.no_item_found),Toast.LENGTH_SHORT).show();

        showSearchResults(true);
        searchResults.clear();
        searchResults.addAll(data);
        searchAdapter.notifyDataSetChanged();

        pendingRefresh = true;
        AppLog.logDebug(TAG, "start notifyDataSetChanged");
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation item) {
        if (locations.contains(item)) {
            Toast.makeText(this, getString(R.string.action_location)
                    +" : " +item.getName()+" "+ getString(R.string.is_already_exists), Toast.LENGTH_SHORT).show();
            return;
        }
        if (locationAdapter != null && locationAdapter.isSelectionMode()) {
            setSelectionVisible(true);
        }
        // The order matters: the results view is hidden, the item is appended and the adapter is
        // refreshed before the input is cleared.
        showSearchResults(false);
        locations.add(item);
        locationAdapter.notifyDataSetChanged();
        // Clearing the text fires the watcher again, which resets keyword and schedules a timer
        // that performSearch ignores because the keyword is empty.
        searchInput.setText("");
        WeatherUtils.hideKeyboard(this, searchInput);
        if (store != null) {
            store.addLocation(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;

            case R.id.iv_action_search:
                triggerSearch();
                WeatherUtils.hideKeyboard(this, searchInput);
                break;

            case R.id.iv_all_selected: {
                toggleSelectAll();
                break;
            }

            case R.id.iv_clear_search: {
                clearSearch();
                break;
            }

            case R.id.iv_del_location: {
                // The tag decides whether a tap deletes; while a search is running the tag is
                // RELOAD_MODE_TAG and the tap does nothing.
                if((int)deleteButton.getTag() == DELETE_MODE_TAG)
                    confirmDeleteSelected();
                break;
            }
        }
    }

    private void toggleSelectAll() {
        // This toggles select-all. If every entry is already selected, checkAll becomes false, so
        // everything is deselected and the delete and select-all buttons are hidden.
        boolean checkAll = !locationAdapter.isAllSelected();
        locationAdapter.setAllSelected(checkAll);
        setSelectionVisible(checkAll);
    }

    private void confirmDeleteSelected() {
        String selectedNames = buildSelectedNames();
        String message = getResources().getString(R.string.message_confirm_deleting_location)
                + " " + selectedNames;
        // Nothing is deleted unless the user confirms; a negative answer leaves the selection as
        // it is.
        WeatherUtils.showConfirmDialog(this,
                getString(R.string.title_confirm_deleting_location),
                message,
                false,
                new WeatherUtils.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface) {
                        deleteSelectedLocations();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface) {}
                });
    }

    private void deleteSelectedLocations() {
        // Positions are collected from highest to lowest. For example, with 4 entries and 1 and 3
        // selected, removedPositions becomes [3, 1] and the snackbar reports 2.
        ArrayList<Integer> removedPositions = new ArrayList<>();

        // Loop backward so that removing an item does not shift the indices still to be visited.
        for (int i = locations.size() - 1; i >= 0; i--) {
            boolean selected = locations.get(i).isSelected();
            AppLog.logDebug(TAG, i + "==" + selected);
            if (!selected) {
                continue;
            }
            removedPositions.add(i);
            locations.remove(i);
        }

        // The screen is refreshed before the store is told the original positions, and deleting
        // them from the highest down keeps the lower indices valid.
        locationAdapter.notifyDataSetChanged();
        if (store != null) {
            store.removeLocations(WeatherUtils.toIntArray(removedPositions));
        }
        setSelectionVisible(false);
        WeatherUtils.showSnackbar(coordinatorLayout, getString(R.string.alert_deleted) + " " + removedPositions.size());
    }

    private String buildSelectedNames() {
        // Each selected entry adds a new line with its index and name. For example, if entries 0
        // "A" and 2 "C" are selected, the result is "\n0. A\n2. C".
        String selectedNames = "";
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).isSelected()) {
                selectedNames = selectedNames + "\n";
                selectedNames = selectedNames + i + ". " + locations.get(i).getName();
            }
        }
        return selectedNames;
    }

    /**
     * Clearing the text here also fires the text watcher, which hides the clear button.
     */
    private void clearSearch() {
        keyword = "";
        searchInput.setText(keyword);
        showSearchResults(false);

        // If selection mode is still active, this brings back the delete and select-all buttons
        // that the search state had changed.
        if (locationAdapter != null && locationAdapter.isSelectionMode()) {
            setSelectionVisible(true);
        }
    }

    private void initPlaceholder() {}

    @Override
    public void onLocationEdited(ItemWeatherLocation item, int position) {

        Intent data = new Intent();
        // The caller reads the edited item and its list position from these two extras when the
        // result is RESULT_OK.
        data.putExtra("EXTRA_ITEM_WEATHER_LOCATION_EDITED", item);
        data.putExtra("EXTRA_LOCATION_POS", position);

        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onSelectionChanged(ArrayList<ItemWeatherLocation> selected, boolean isSelectionMode) {
        setSelectionVisible(isSelectionMode);
    }

    @Override
    public void onCurrentLocationUnavailable() {
        WeatherUtils.showSnackbar(coordinatorLayout, getString(R.string.aleart_current_location_not_in_touch));
    }

    private void setSelectionVisible(boolean visible) {
        int visibility = visibilityFor(visible);

        deleteButton.setVisibility(visibility);
        selectAllButton.setVisibility(visibility);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back works in order: first it leaves the search view, then it leaves selection mode,
            // and only then does it close the activity.
            if(searchRecycler.getVisibility() == View.VISIBLE) {
                clearSearch();
                // Emptying the box has cancelled a running search and stopped its spinner; one still
                // showing is stopped here and pendingRefresh is cleared, so a late layout pass cannot
                // change the button again.
                if((int)deleteButton.getTag() == RELOAD_MODE_TAG){
                    showDeleteState();
                    pendingRefresh = false;
                }
            }
            else if (locationAdapter != null && locationAdapter.isSelectionMode()== true) {
                exitSelectionMode();
            }
            else {
                super.onBackPressed();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        searchTimer.cancel();
        super.onDestroy();
    }

    private void exitSelectionMode() {
        locationAdapter.setAllSelected(false);
        setSelectionVisible(false);
    }
    private int visibilityFor(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

}
