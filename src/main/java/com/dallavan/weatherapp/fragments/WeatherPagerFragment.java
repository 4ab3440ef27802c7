/*
 * Hosts a swipeable pager with one weather page per location. Page 0 is the device's current
 * location and later pages are saved places. The first location update fills pagerLocations with
 * that place, followed by the stored locations minus their first entry. Later updates rewrite page
 * 0 in place. Adding or removing a location rewrites pagerLocations, saves it through
 * WeatherUtils.saveLocations, and pushes each location to its page fragment by index. Selecting a
 * page updates the title and the host's background image, then refreshes that page.
 */
package com.dallavan.weatherapp.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapters.WeatherPagerAdapter;
import com.dallavan.weatherapp.listeners.AppEventBus;
import com.dallavan.weatherapp.listeners.LocationErrorListener;
import com.dallavan.weatherapp.listeners.MainUiHolder;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.customviews.FixedViewPager;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.viewpagerindicator.CirclePageIndicator;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WeatherPagerFragment extends BaseFragment implements View.OnClickListener, MainUiHolder.LocationsListener,
        WeatherService.LocationListener2, LocationErrorListener {

    private static final String TAG = "b";

    private static final boolean LOGGING_ENABLED = true;

    /**
     * Created in initLoadingDialog. hideLoadingDialog dismisses it when a location update or a
     * location error arrives.
     */
    private ProgressDialog loadingDialog = null;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Separate from pagerLocations. Only saveLocation appends to it.
     */
    private ArrayList<ItemWeatherLocation> locations = new ArrayList<ItemWeatherLocation>();

    /**
     * The list handed to the pager adapter in setupViews. It is changed in place afterwards rather
     * than reassigned. Index 0 is the current location.
     */
    private List<ItemWeatherLocation> pagerLocations = null;

    private WeatherPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView titleLocation;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupViews must run before any location callback touches viewPager or pagerLocations.
        initLoadingDialog();

        AppEventBus.getInstance().register(this);
        setupViews();
        setupListeners();
        // Registered under the class's simple name. onDestroyView removes it with the same key.
        WeatherListenerRegistry.getInstance().addListener(this, WeatherPagerFragment.class.getSimpleName());
    }

    private void initLoadingDialog() {
        MainUiHolder.getInstance().setListener(this);
        loadingDialog = new ProgressDialog(activity);

        loadingDialog.setTitle(R.string.loading);
    }

    private void initTitleBar() {

        getView().findViewById(R.id.iv_nav).setOnClickListener(this);
        getView().findViewById(R.id.iv_gps).setOnClickListener(this);

        titleLocation = getView().findViewById(R.id.title_location);
        titleLocation.setSelected(true);
    }

    private void setupViews() {
        initTitleBar();

        coordinatorLayout = getView().findViewById(R.id.coordinatorLayout);

        pagerLocations = new ArrayList<>();

        viewPager = (FixedViewPager) getView().findViewById(R.id.view_pager);
        pagerAdapter = new WeatherPagerAdapter(activity.getSupportFragmentManager(), pagerLocations);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator circlePageIndicator = getView().findViewById(R.id.circle_page_indicator);
        circlePageIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the location name and iconUrl from the page fragment the adapter holds for
                // that position.
                WeatherDetailFragment weatherInfoFragment = getPageFragment(position);

                AppLog.logDebug(TAG, "weatherInfoFragment at " + position + "=" + weatherInfoFragment);

                setTitleLocation(weatherInfoFragment.location.getName());
                setBackgroundWeather(weatherInfoFragment.iconUrl);

                animateBackgroundZoom(weatherInfoFragment.iconUrl);

                AppLog.logDebug(TAG, "pos =" + position);
                AppLog.logDebug(TAG, "weatherInfoFragment.bgIconUrl =" + weatherInfoFragment.iconUrl);

                // Each selection asks the page to refresh, not only its first display.
                getPageFragment(position).refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


    }

    private void setBackgroundWeather(String iconUrl) {
        AppLog.logDebug(TAG, "setBackgroundWeather=" + iconUrl);
        if (iconUrl == null || iconUrl.isEmpty() == true) return;

        // The background image belongs to the host activity and is shared by every page.
        ImageView background = ((MainActivity) activity).getBackgroundImage();
        try {
            // Clears the old bitmap and requests garbage collection before decoding the new
            // resource. Any exception is printed and swallowed, which leaves the image cleared.
            background.setImageBitmap(null);
            Runtime.getRuntime().gc();
            background.setImageResource(WeatherUtils.getBackgroundResource(WeatherUtils.getIconName(iconUrl)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void animateBackgroundZoom(String iconUrl) {
        if (iconUrl == null || iconUrl.isEmpty() == true) return;

        ImageView background = ((MainActivity) activity).getBackgroundImage();

        WeatherUtils.animateZoom(background, 2.0f, 1.0f, 0.5f, 1500L);
    }

    private void setupListeners() {

    }

    /**
     * load saved locations, skipping the first (current) one
     */
    private void loadSavedLocations() {
        // An empty stored list gives an array of length 0, so nothing is added.
        ItemWeatherLocation[] savedLocations = loadLocations();

        if (savedLocations != null && savedLocations.length > 0) {
            // Starts at 1 because page 0 already holds the fresh current location. For example,
            // stored [Home, Paris, Rome] appends Paris and Rome after it.
            for (int i = 1; i < savedLocations.length; i++) {
                AppLog.logDebug(TAG, i + "_z=" + savedLocations[i]);
                pagerLocations.add(savedLocations[i]);
            }
        }
    }

    /**
     * Refresh every page
     */
    public void refreshAll() {

        try {
            // If the current page cannot be found, the exception is printed and the loop below
            // still refreshes the other pages.
            WeatherDetailFragment currentPage = getPageFragment(viewPager.getCurrentItem());
            currentPage.getRefreshLayout().setRefreshing(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < pagerLocations.size(); i++) {
            WeatherDetailFragment weatherInfoFragment = getPageFragment(i);
            if (weatherInfoFragment != null) {
                weatherInfoFragment.refresh();
            }
        }
    }

    /**
     * Use this method to save location to storage
     */
    private void saveLocation(ItemWeatherLocation location) {
        AppLog.logDebug(TAG, "addItemWeatherLocation: " + location);

        if (location == null) {
            return;
        }

        locations.add(location);

        // Stores a single "name_lat_lon#" string, such as "Home_10.5_20.25#". It overwrites any
        // earlier value under EXTRA_WEATHER_LOCATION.
        String locationStr = location.getName() + "_" + location.getLatitude() + "_" + location.getLongtitude() + "#";
        AppPreferences.getInstance().putString("EXTRA_WEATHER_LOCATION", locationStr);

    }

    public void scrollToPage(int pos) {
        Log.i(TAG, "scrollPagerToPostionClicked: " + pos);

        viewPager.setCurrentItem(pos);
        getPageFragment(pos).refresh();
    }


    /**
     * save locations to storage
     */
    private void saveLocations(List<ItemWeatherLocation> locations) {
        WeatherUtils.saveLocations(locations);
    }

    /**
     * load locations from storage
     */
    private ItemWeatherLocation[] loadLocations() {
        List<ItemWeatherLocation> locations = WeatherUtils.getLocations();
        // The array is sized to the list.
        return locations.toArray(new ItemWeatherLocation[locations.size()]);
    }

    /**
     * Add new location to pager
     */
    @Override
    public void addLocation(ItemWeatherLocation location) {
        AppLog.logDebug(TAG, "add location new=" + location);
        // Appends at the end. refreshPager then jumps back to page 0, and the whole list is saved
        // afterwards.
        pagerLocations.add(location);
        refreshPager();
        saveLocations(pagerLocations);
    }

    /**
     * Save all location to storage
     */
    public void saveAllLocations() {
        saveLocations(pagerLocations);
    }

    /**
     * refresh other states of WeatherInfoFragment
     */
    private void refreshPager() {
        // Pushes each location to its page fragment by index and skips pages that do not exist
        // yet. It then notifies the adapter, returns to page 0, and sets the offscreen limit to
        // the list size so neighbouring pages up to that count stay created.
        for (int i = 0; i < pagerLocations.size(); i++) {
            WeatherDetailFragment tab = getPageFragment(i);
            AppLog.logDebug(TAG, "tab at " + i + " =" + tab);
            if (tab != null) {
                AppLog.logDebug(TAG, "pager at " + i + "=" + String.valueOf(pagerLocations.get(i)));
                tab.setLocation(pagerLocations.get(i));
            }
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(pagerLocations.size());
    }

    @Override
    public void removeLocations(int... posDeleted) {
        List<ItemWeatherLocation> locationsNew = new ArrayList<>();

        // Rebuilds the list without the deleted indices. For example, with four pages and
        // posDeleted {2}, indices 0, 1 and 3 are kept.
        for (int i = 0; i < pagerLocations.size(); i++) {
            if (WeatherUtils.contains(posDeleted, i) == true) {
                // delete position i

                AppLog.log("xoa phan tu: " + i);
            } else {
                locationsNew.add(pagerLocations.get(i));
            }

            // Deletes the cache file of every index except 0, kept or not. After a removal, the
            // surviving pages move to lower indices: old 3 becomes 2. Their old files no longer
            // match.
            if (i != 0) {
                // delete cache data
                String cacheFileName = String.format("LoadWeatherInfoAsync_tab_%d.json", Integer.valueOf(i));
                File cacheFile = new File(activity.getCacheDir(), cacheFileName);
                cacheFile.delete();
            }
        }

        // Changed in place, then saved, before refreshPager pushes the new order to the pages.
        pagerLocations.clear();
        pagerLocations.addAll(locationsNew);
        saveLocations(pagerLocations);

        refreshPager();
    }

    @Override
    public void onLocationChanged(ItemWeatherLocation location) {

        hideLoadingDialog();

        // Only a fresh, non-cached location updates the stored current place name.
        if (location.itemFromCached == false) {
            AppPreferences.getInstance().putString("EXTRA_NAME_CURRENT_LOCATION", location.getName());
        }

        // in case change location
        if (viewPager.getCurrentItem() == 0) {
            // The title and background change only when the user is looking at page 0.
            AppLog.logDebug(TAG + "1223", "222222222");
            setTitleLocation(location.getName());

            WeatherDetailFragment tab0 = getPageFragment(0);
            if (tab0 != null) {
                AppLog.logDebug(TAG + "1223", "333333333333");
                setBackgroundWeather(tab0.iconUrl);
            }
        }

        // Once pages exist, page 0's location object is updated in place rather than replaced.
        if (pagerLocations.size() > 0) {
            AppLog.logDebug(TAG + "1223", "555555555");
            ItemWeatherLocation firstPageLocation = pagerLocations.get(0);
            // Another place: fetch its weather instead of reading the last place's cache.
            if (firstPageLocation.getLatitude() != location.getLatitude() || firstPageLocation.getLongtitude() != location.getLongtitude()) {
                // Setting page 0's last-updated time to zero makes its next load fetch new data.
                AppPreferences.getInstance().putLong("EXTRA_LAST_UPDATED_0", 0);
            }
            firstPageLocation.setName(location.getName());
            firstPageLocation.setLatitude(location.getLatitude());
            firstPageLocation.setLongtitude(location.getLongtitude());

            // Cached locations are not saved back, so only fresh positions are persisted.
            if (location.itemFromCached == false) {
                saveAllLocations();
            }

            WeatherDetailFragment tab0 = getPageFragment(0);

            AppLog.logDebug(TAG + "1223", "reloadData 1: " + tab0);

            if (tab0 != null) {
                tab0.refresh();
            }
        } else {
            // The first update starts the pager: the current place followed by the stored places.
            AppLog.logDebug(TAG, "once load the first location!");
            pagerLocations.clear();
            pagerLocations.add(location);
            loadSavedLocations();
            pagerAdapter.notifyDataSetChanged();
            viewPager.setOffscreenPageLimit(pagerLocations.size());
        }
    }

    private void showLocationError() {
        AppLog.logDebug(TAG, "progress: " + loadingDialog.isShowing());
        hideLoadingDialog();

        Toast.makeText(activity, activity.getString(R.string.cannot_get_your_current_location), Toast.LENGTH_LONG).show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * May return null when the adapter has no fragment for that position. Some callers check for
     * this.
     */
    private WeatherDetailFragment getPageFragment(int pos) {
        return pagerAdapter.getFragment(pos);
    }

    @Override
    public void onDestroyView() {
        WeatherListenerRegistry.getInstance().removeListener(WeatherPagerFragment.class.getSimpleName());
        viewPager.clearOnPageChangeListeners();
        super.onDestroyView();
    }

    @Override
    public void onLocationError() {
        showLocationError();
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public void setTitleLocation(String title) {
        titleLocation.setText(title);
    }

    public ArrayList<ItemWeatherLocation> getLocations() {
        // The cast holds because setupViews assigns an ArrayList. Before setupViews runs, this
        // returns null.
        return (ArrayList<ItemWeatherLocation>) pagerLocations;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Delegates to the host, which is assumed to be MainActivity.
            case R.id.iv_nav:
                ((MainActivity) activity).openDrawer();

                break;

            case R.id.iv_gps:
                ((MainActivity) activity).requestLocation();

                break;
        }
    }

    public void scrollToFirstPage(boolean animate) {
        // Does nothing while the pager has no child views. When already on page 0, an animated
        // request shows a snackbar instead of scrolling.
        if (viewPager != null && viewPager.getChildCount() > 0) {
            if (animate == true && viewPager.getCurrentItem() == 0) {
                WeatherUtils.showSnackbar(coordinatorLayout, activity.getString(R.string.alert_already_first_position));
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    public void refreshCurrentPage() {
        // Only updates the current page's date and time display; unlike refresh, it does not
        // reload weather.
        WeatherDetailFragment currentPage = getPageFragment(viewPager.getCurrentItem());
        if (currentPage != null) {
            currentPage.updateDateTime();
        }

    }
}
