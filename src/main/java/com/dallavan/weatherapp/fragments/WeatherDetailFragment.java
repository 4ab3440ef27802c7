/*
 * Shows one location's weather page inside a tab: current conditions, today's high, low and local
 * time, sunrise and sunset, hourly and daily lists, and cold or heat warnings. After the view
 * exists it reads its tab index and location from the arguments and sets up views and adapters.
 * Each resume calls refresh, which registers the fragment under a per-tab key and asks
 * MainActivity's weather service to load that location. The service answers through the
 * WeatherUpdateCallback methods, and each one posts its binding onto a Handler made in onCreate.
 * Warnings apply only to tab 0 and use the temperature parsed in bindCurrent; onDestroy
 * unregisters the same key.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.HourlyAdapter;
import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.constants.WeatherViewBinder;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherDetailFragment extends BaseFragment implements WeatherService.WeatherUpdateCallback {

    private static final String TAG = "h";
    /**
     * Set from "tz_long" in bindLocation and read by updateDateTime, so it stays null until
     * today's forecast has been bound.
     */
    private String timeZone;
    /**
     * Taken from the arguments in onViewCreated and passed to the service on every load;
     * setLocation can replace it before the next load.
     */
    public ItemWeatherLocation location = null;
    /**
     * Holds the current weather's "icon_url" so both "more" links can hand it to the details
     * screen.
     */
    public String iconUrl = null;
    /**
     * Created in onCreate; every service callback posts its binding here, so no callback may
     * arrive before onCreate.
     */
    private Handler handler = null;


    /**
     * Both lists are the same instances handed to the adapters in initViews, so later binds clear
     * and refill them in place rather than replacing them.
     */
    private List<ItemDaily> dailyItems = null;
    private List<ItemHourly> hourlyItems = null;
    private DailyAdapter dailyAdapter;
    private HourlyAdapter hourlyAdapter;

    /**
     * Pager position from the arguments; 0 turns on warnings, the notification button and the
     * service-wide refresh, and it is part of the listener key.
     */
    private int tabIndex = 0;

    private AppPreferences prefs;
    /**
     * Last temperature parsed from "temp_c"; it changes only when the parse gives something other
     * than -999.
     */
    private int currentTemp;

    public WeatherDetailFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so this Handler is bound to the main looper and posted
        // bindings touch views there.
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_weather, container, false);


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = AppPreferences.getInstance();
        // The arguments must carry the location; if the index key is absent, tabIndex keeps its
        // default of 0.
        tabIndex = getArguments().getInt("EXTRA_TAB_INDEX", tabIndex);
        location = getArguments().getParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION");
        // initViews uses getView(), so it can only run from here onward, once the view has been
        // created.
        initViews();
    }

    private TextView dateText, timeText, tempText, unitTempText, maxTempText, minTempText, windText, weatherStatusText,
            humidityText, sunriseText, dewPointText, pressureText, sunsetText, moreHourlyText, moreDailyText,
            precipText, windChillText;
    private ImageView weatherIcon, detailIcon;
    private RecyclerView hourlyRecycler, dailyRecycler;
    private FrameLayout adContainer;

    /**
     * Shows the spinner, registers this fragment under the key "WeatherDetailFragment_" plus
     * tabIndex, then asks the service for this location; results come back through the callbacks
     * below.
     */
    private void loadWeather() {
        swipeRefresh.setRefreshing(true);
        WeatherListenerRegistry.getInstance().addListener(this,
                WeatherDetailFragment.class.getSimpleName() + "_" + tabIndex);
        // A failed service call stops the spinner set above.
        try {
            ((MainActivity) activity).getWeatherService().showLocationWeather(location, tabIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopRefreshing();
        }
    }

    private View warningLayout, needCoatView, highTempView, lowTempView;

    /**
     * Must run before any load or bind, because it creates the swipe layout, the adapters and the
     * lists they share.
     */
    public void initViews() {
        adContainer = getView().findViewById(R.id.fl_native_ad);

        warningLayout = getView().findViewById(R.id.ll_warning);
        needCoatView = getView().findViewById(R.id.need_coat);
        highTempView = getView().findViewById(R.id.high_temp_warning);
        lowTempView = getView().findViewById(R.id.low_temp_warning);

        dateText = getView().findViewById(R.id.tv_date);
        // Keeping these text views selected lets marquee ellipsizing, where the layout sets it,
        // scroll long text.
        dateText.setSelected(true);
        timeText = getView().findViewById(R.id.tv_time);
        timeText.setSelected(true);
        tempText = getView().findViewById(R.id.tv_temp);
        unitTempText = getView().findViewById(R.id.tv_unit_temp);
        maxTempText = getView().findViewById(R.id.tv_max_temp);
        minTempText = getView().findViewById(R.id.tv_min_temp);
        windText = getView().findViewById(R.id.tv_wind);
        windText.setSelected(true);

        weatherIcon = getView().findViewById(R.id.iv_weather_icon_weatherly);
        weatherStatusText = getView().findViewById(R.id.tv_wea_status);
        weatherStatusText.setSelected(true);
        detailIcon = getView().findViewById(R.id.iv_detail_weather_icon);

        humidityText = getView().findViewById(R.id.tv_humidity);
        precipText = getView().findViewById(R.id.tv_precipitation);
        windChillText = getView().findViewById(R.id.tv_wind_chill);
        sunriseText = getView().findViewById(R.id.tv_sunrise);
        dewPointText = getView().findViewById(R.id.tv_dew_point);
        pressureText = getView().findViewById(R.id.tv_pressure);
        sunsetText = getView().findViewById(R.id.tv_sunset);
        moreHourlyText = getView().findViewById(R.id.tv_more_hourly);
        moreDailyText = getView().findViewById(R.id.tv_more_daily);

        hourlyRecycler = getView().findViewById(R.id.rv_weather_hourly);
        // With nested scrolling off, the list does not scroll on its own and the page's outer
        // scroll container moves it.
        hourlyRecycler.setNestedScrollingEnabled(false);

        dailyRecycler = getView().findViewById(R.id.rv_weather_daily);
        dailyRecycler.setNestedScrollingEnabled(false);

        // hourly infomation
        hourlyItems = new ArrayList<>();

        hourlyAdapter = new HourlyAdapter(activity, hourlyItems);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                false);
        hourlyRecycler.setLayoutManager(horizontalLayoutManager);
        hourlyRecycler.setAdapter(hourlyAdapter);

        // forcast daily

        dailyItems = new ArrayList<>();

        dailyAdapter = new DailyAdapter(activity, dailyItems);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,
                false);
        dailyRecycler.setLayoutManager(verticalLayoutManager);
        dailyRecycler.setAdapter(dailyAdapter);
        // Assigned here, so loadWeather and stopRefreshing depend on initViews having run first.
        swipeRefresh = getView().findViewById(R.id.container);
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Tab 0 refreshes through the service as a whole and then notifies it of this tab;
                // any other tab reloads only its own location.
                if (tabIndex == 0) {
                    ((MainActivity) activity).getWeatherService().refreshWeather();
                    ((MainActivity) activity).getWeatherService().notifyTabChanged(tabIndex);
                } else {
                    refresh();
                }
            }
        });

        // Only the first tab shows the notification button, which opens FunctionActivity with the
        // action "function_widget".
        if (tabIndex == 0) {
            getView().findViewById(R.id.btn_select_notification).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_select_notification).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(requireActivity(), FunctionActivity.class);
                    intent.setAction("function_widget");
                    requireActivity().startActivity(intent);
                }
            });
        }
    }

    /**
     * Three checks each show or hide one warning, and the result decides whether the warning strip
     * or the ad container is shown. If warnings are off globally, the strip is hidden and the
     * method returns before the ad container is touched.
     */
    public void updateWarnings() {
        if (!WeatherUtils.isWarningEnabled()) {
            warningLayout.setVisibility(View.GONE);
            return;
        }

        // Coat advice shows when the temperature is at or below the threshold, which defaults to
        // 16; at 10 it shows, at 17 it hides.
        if (tabIndex == 0 && prefs.getBoolean("enable_coat", true)) {
            int suggestCoatTemp = prefs.getInt("value_coat_temp", 16);
            if (currentTemp <= suggestCoatTemp) {
                needCoatView.setVisibility(View.VISIBLE);
            } else {
                needCoatView.setVisibility(View.GONE);
            }
        } else {
            needCoatView.setVisibility(View.GONE);
        }

        // Low-temperature warning with a default threshold of 0, also inclusive; at -2 both this
        // and the coat advice show, since -2 is at or below 16.
        if (tabIndex == 0 && prefs.getBoolean("enable_low_temp", true)) {
            int suggestLowTemp = prefs.getInt("value_low_temp", 0);
            if (currentTemp <= suggestLowTemp) {
                lowTempView.setVisibility(View.VISIBLE);
            } else {
                lowTempView.setVisibility(View.GONE);
            }
        } else {
            lowTempView.setVisibility(View.GONE);
        }

        // High-temperature warning is inclusive upward: it shows when currentTemp equals the
        // threshold or exceeds it.
        if (tabIndex == 0 && prefs.getBoolean("enable_high_temp", true)) {
            int suggestHighTemp = prefs.getInt("value_high_temp", WeatherConstants.DEFAULT_HIGH_TEMP);
            if (currentTemp >= suggestHighTemp) {
                highTempView.setVisibility(View.VISIBLE);
            } else {
                highTempView.setVisibility(View.GONE);
            }
        } else {
            highTempView.setVisibility(View.GONE);
        }

        // Strip and ad are mutually exclusive: with no warning visible the ad container is shown,
        // and with any one visible it is hidden.
        if (needCoatView.getVisibility() == View.GONE
                && highTempView.getVisibility() == View.GONE
                && lowTempView.getVisibility() == View.GONE) {
            warningLayout.setVisibility(View.GONE);

            adContainer.setVisibility(View.VISIBLE);
        } else {
            warningLayout.setVisibility(View.VISIBLE);

            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume and from a swipe on any tab other than 0.
     */
    public void refresh() {
        loadWeather();
    }

    public ItemWeatherLocation getLocation() {
        return location;
    }

    public void setLocation(ItemWeatherLocation location) {
        this.location = location;
    }

    /**
     * Location changes need no action here; the location comes from the arguments or setLocation.
     */
    @Override
    public void onLocationChanged(ItemWeatherLocation location) {
    }

    /**
     * Each callback below posts its work to handler, so bindings run on the main thread in the
     * order they were posted.
     */
    @Override
    public void onDailyListLoaded(final List<HashMap<String, String>> items, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindDaily(items);
            }
        });
    }

    /**
     * The "more" link is set up only while the fragment is attached, but the list is refreshed
     * either way; the click handler keeps this call's items for the details screen.
     */
    private void bindDaily(final List<HashMap<String, String>> items) {
        if (isAdded()) {
            WeatherViewBinder.setMoreLink(activity, moreDailyText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshHome();
                    }
                    // Opens the details screen in daily mode, passing the raw items and the
                    // current icon URL.
                    WeatherDetailsFragment detailsFragment = new WeatherDetailsFragment();
                    detailsFragment.setDailyData(items);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_WEATHERLY_ID", WeatherConstants.DAILY_DETAILS_ID);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", iconUrl);
                    detailsFragment.setArguments(bundle);
                    WeatherUtils.showFragment(activity, detailsFragment, WeatherDetailsFragment.class.getSimpleName());
                }
            });
        }
        // Clearing and refilling the adapter's own list, then notifying, redraws every row from
        // the new data.
        dailyItems.clear();
        dailyItems.addAll(WeatherViewBinder.toDailyItems(items));

        dailyAdapter.notifyDataSetChanged();


    }

    @Override
    public void onTodayForecastLoaded(final HashMap<String, String> forecastToday, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindLocation(forecastToday);
            }
        });
    }

    @Override
    public void onHourlyListLoaded(final List<HashMap<String, String>> items, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindHourly(items);
            }
        });
    }

    @Override
    public void onWeatherLoaded(final HashMap<String, String> item, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindCurrent(item);
            }
        });
    }

    /**
     * WeatherViewBinder.mapViews pairs each key with the view at the same index, so the key array
     * and the views array must keep the same order and length.
     */
    private void bindCurrent(final HashMap<String, String> item) {
        HashMap<String, TextView> viewMap = new HashMap<String, TextView>();
        TextView[] views = new TextView[]{tempText, windText, weatherStatusText, humidityText, precipText,
                windChillText, dewPointText, pressureText};
        viewMap
                .putAll(WeatherViewBinder.mapViews(
                        viewMap,
                        new String[]{"tv_temp", "tv_wind", "tv_weather_status", "tv_humidity", "tv_precip",
                                "tv_wind_chill", "tv_dew_point", "tv_pressure"}, views));

        WeatherViewBinder.bindCurrentViews(viewMap, item);

        WeatherUtils.setTemperatureUnit(unitTempText);
        // The icon URL is also stored per tab in pageIconUrls, where updateBackground looks up
        // whichever page is current.
        iconUrl = item.get("icon_url");
        WeatherConstants.pageIconUrls.put(tabIndex, item.get("icon_url"));
        WeatherUtils.loadWeatherIcon(activity, weatherIcon, item.get("icon_url"));
        WeatherUtils.loadWeatherIcon(activity, detailIcon, item.get("icon_url"));

        if (tabIndex == 0) {
            // When temp_c is missing or "--" (-999 here), the warnings are left unchanged.
            int temp = WeatherUtils.parseInteger(item.get("temp_c"));
            if (temp != -999) {
                this.currentTemp = temp;
                updateWarnings();
            }
        }
    }

    @Override
    public void onSunTimesLoaded(final HashMap<String, String> item, int locationIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindSunTimes(item);
            }
        });
    }

    /**
     * Binds only the sunrise and sunset texts, using the same position-based key pairing as
     * bindCurrent.
     */
    private void bindSunTimes(final HashMap<String, String> forecast) {
        HashMap<String, TextView> viewMap = new HashMap<String, TextView>();
        TextView[] views = new TextView[]{sunriseText, sunsetText};
        viewMap.putAll(WeatherViewBinder.mapViews(viewMap, new String[]{"tv_sunrise", "tv_sunset"}, views));

        WeatherViewBinder.bindCurrentViews(viewMap, forecast);
    }

    private void bindLocation(final HashMap<String, String> forecastToday) {
        HashMap<String, TextView> viewMap = new HashMap<String, TextView>();

        // Kept so that updateDateTime can later recompute the local date and time for this
        // location.
        this.timeZone = forecastToday.get("tz_long");

        // Keys pair by position with the views, so maxTempText takes tv_temp_max and minTempText
        // takes tv_temp_min.
        TextView[] views = new TextView[]{maxTempText, minTempText, timeText, dateText};
        viewMap.putAll(WeatherViewBinder.mapViews(viewMap,
                new String[]{"tv_temp_max", "tv_temp_min", "tv_time", "tv_date"}, views));

        WeatherViewBinder.bindCurrentViews(viewMap, forecastToday);
    }

    private void bindHourly(final List<HashMap<String, String>> items) {
        // Logs the icon URL held when the hourly data arrives, which may still be null if current
        // weather has not been bound yet.
        AppLog.logDebug("bgIconUrl3=" + iconUrl);


        // As with the daily list, only the link depends on being attached; the list below is
        // refreshed regardless.
        if (isAdded()) {
            WeatherViewBinder.setMoreLink(activity, moreHourlyText, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshHome();
                    }
                    WeatherDetailsFragment detailsFragment = new WeatherDetailsFragment();
                    Bundle bundle = new Bundle();
                    detailsFragment.setHourlyData(items);
                    bundle.putInt("EXTRA_WEATHERLY_ID", WeatherConstants.HOURLY_DETAILS_ID);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", iconUrl);

                    detailsFragment.setArguments(bundle);
                    WeatherUtils.showFragment(activity, detailsFragment, WeatherDetailsFragment.class.getSimpleName());
                }
            });
        }
        // Cleared and refilled in place so the adapter, which holds this list, sees the new hours.
        hourlyItems.clear();
        AppLog.logDebug("SIZE HOURLY=" + items.size());
        hourlyItems.addAll(WeatherViewBinder.toHourlyItems(items));

        hourlyAdapter.notifyDataSetChanged();


    }

    /**
     * Switching tabs stops any spinner left on this page and redraws the shared background; any
     * failure there is logged and ignored.
     */
    @Override
    public void onTabSelected(int index) {
        stopRefreshing();

        try {
            updateBackground();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the activity's current page, not this fragment's tabIndex, to pick the icon URL from
     * pageIconUrls, so whichever fragment calls it sets the background for the visible page.
     */
    public void updateBackground() {
        int curPage = ((MainActivity) activity).getCurrentIndex();
        AppLog.logDebug("curPage=" + curPage + "_mIdx=" + tabIndex);
        int backgroundResId = WeatherUtils
                .getBackgroundResource(WeatherUtils.getIconName(WeatherConstants.pageIconUrls.get(curPage)));
        try {
            ImageView backgroundImage = ((MainActivity) activity).getBackgroundImage();
            // The old image is cleared and a collection requested before the new background
            // resource is decoded.
            backgroundImage.setImageBitmap(null);
            Runtime.getRuntime().gc();
            backgroundImage.setImageResource(backgroundResId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Null until initViews runs, which is why stopRefreshing checks it.
     */
    private SwipeRefreshLayout swipeRefresh;

    public SwipeRefreshLayout getRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public void onDestroy() {
        // Uses the same key that loadWeather registered with, so this fragment stops receiving
        // updates.
        WeatherListenerRegistry.getInstance().removeListener(
                WeatherDetailFragment.class.getSimpleName() + "_" + tabIndex);
        super.onDestroy();
    }

    /**
     * Does nothing before initViews or when no refresh is showing.
     */
    public void stopRefreshing() {
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data reloads on every resume, including the first one after the view is created.
        refresh();
    }

    /**
     * splitDateTime gives the date at index 0 and the time at index 1 for the stored time zone. In
     * 12-hour mode the time goes through formatTime. In 24-hour mode "14:05" becomes "14 : 05",
     * while a time that splits into anything but two parts leaves the text unchanged.
     */
    public void updateDateTime() {
        String datetime[] = DateTimeUtils.splitDateTime(timeZone);

        if (!WeatherUtils.settings.use24Hour) {
            timeText.setText(WeatherUtils.formatTime(datetime[1]));
        } else {
            String[] timeParts = datetime[1].split(":");

            if (timeParts.length == 2) {
                String formatTime = timeParts[0] + " : " + timeParts[1];
                timeText.setText(formatTime);
            }

        }

        dateText.setText(datetime[0]);

    }
}
