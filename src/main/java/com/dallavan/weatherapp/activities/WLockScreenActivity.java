/*
 * Shows a weather lock screen as a full-screen overlay window added through the window manager,
 * with a two-page pager: page 0 holds the clock, current conditions and a swipe-to-unlock button,
 * and page 1 holds details, sun times and the hourly and daily forecasts. onCreate registers a
 * call-state listener, builds and attaches the overlay, joins the weather listener registry and
 * starts a per-minute clock receiver. onResume then asks WeatherService to load data for the first
 * saved location. Results come back through the callback methods, which post to the main handler,
 * find each page by its "PREFIX_LOCATION" tag and pass the data to the pager adapter's bind
 * methods. hideLockScreen undoes the registrations, removes the overlay and finishes; it runs on a
 * swipe, on a ring, when no location is saved, or from onDestroy while the overlay is still
 * attached.
 */
package com.dallavan.weatherapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.HourlyAdapter;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.constants.WeatherViewBinder;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.viewpagerindicator.CirclePageIndicator;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WLockScreenActivity extends AppCompatActivity implements WeatherService.WeatherUpdateCallback {
    private static final String logTag = "WLockScreenActivity";
    /**
     * Reassigned in setupWindow to the application context's window manager, and nulled by
     * hideLockScreen once the overlay is removed, so a repeat hide skips the removal.
     */
    private WindowManager windowManager;
    /**
     * Root of the inflated overlay; null means it is not built yet or has already been removed,
     * which onDestroy checks before hiding.
     */
    private View overlayView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Pages keyed by their tag, "PREFIX_LOCATION0" and "PREFIX_LOCATION1", and filled by
     * instantiateItem; onDailyListLoaded reads its page from here rather than searching the pager.
     */
    private Map<String, ViewGroup> pageContainers = null;
    private WeatherPagerAdapter pagerAdapter;
    /**
     * Kept in a field so that unregisterPhoneListener detaches the same instance that
     * registerPhoneListener attached.
     */
    private PhoneCallListener phoneStateListener = null;
    private ViewPager viewPager;

    /**
     * Clock views of page 0 (primary) and page 1 (secondary), set by bindPageViews as the pager
     * builds each page and refreshed by onResume and the time-tick receiver.
     */
    TextView primaryTimeView;
    TextView primaryDateView;
    TextView secondaryTimeView;
    TextView secondaryDateView;

    private CirclePageIndicator pageIndicator;
    private ImageView backgroundImage;

    /**
     * Created in onCreate, so it posts to the thread that created the activity; every weather
     * callback runs its view work through it.
     */
    private Handler mainHandler = null;
    /**
     * Picks window flags by API level. Level 21 and up uses only layout-in-screen, levels below 14
     * use only fullscreen, and levels 14 to 20 combine layout-in-screen, fullscreen and hardware
     * acceleration. For example, API 19 gets all three flags OR-ed together.
     */
    public static int getWindowFlags(Context context) {
        if(Build.VERSION.SDK_INT>=21) {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else if (Build.VERSION.SDK_INT<14) {
            return WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
    }


    /**
     * Order matters here. The handler and the page map must exist before setupWindow builds the
     * pager whose pages write into pageContainers, and the call listener is registered first so a
     * ring can dismiss the overlay. The registry entry is added under the class's simple name,
     * which is the key hideLockScreen later removes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler();
        pageContainers = new HashMap<>();
        phoneStateListener = new PhoneCallListener();
        registerPhoneListener();
        setupWindow();
        WeatherListenerRegistry.getInstance().addListener(this, WLockScreenActivity.class.getSimpleName());
        // The clocks update only while this receiver stays registered; hideLockScreen unregisters
        // it.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onDestroy() {
        // A destroy that hideLockScreen did not start still releases the overlay, the receivers
        // and the registry entry.
        if (overlayView != null) {
            hideLockScreen(false);
        }
        super.onDestroy();
    }

    // The lock screen is drawn as a full-screen overlay window on top of everything else.
    private void setupWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The constructor sets a system-alert type and touch flags, but type, flags, format and
        // size are all reassigned below before the window is added.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);

        // This application-context window manager replaces the one fetched above and is the one
        // used to add the overlay and later remove it.
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // The activity's own window receives these params now, before the overlay-specific changes
        // that follow.
        getWindow().setAttributes(layoutParams);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;
        int overlayWindowType;
        // Chooses the window type by API level: 26 and up uses the application-overlay type, which
        // overlay windows require there; 21 to 25 use the raw type value 2002; older levels use
        // the system-error type.
        if (Build.VERSION.SDK_INT >= 26) {
            overlayWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                overlayWindowType = 2002;
            } else {
                overlayWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
        layoutParams.type = overlayWindowType;
        // Replaces the touch flags given to the constructor with the API-dependent flags from
        // getWindowFlags.
        layoutParams.flags = getWindowFlags(this);
        // The views must be inflated before addView, which needs a non-null overlay.
        setupViews();
        windowManager.addView(overlayView, layoutParams);
        // Cleared once the overlay is up; hideLockScreen writes this flag again with its own
        // argument.
        WeatherService.lockScreenEnabled = false;
    }

    /**
     * Refreshes both clocks in case minutes passed while paused, then requests fresh weather. The
     * catch keeps a failure in the clock refresh from skipping the weather request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (primaryDateView != null) {
                updateTimeAndDate(primaryDateView, primaryTimeView);
                updateTimeAndDate(secondaryDateView, secondaryTimeView);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        loadWeatherData(false);
    }

    /**
     * Only the first saved location is shown. With no saved locations there is nothing to display,
     * so the lock screen is dismissed with isLocked false.
     */
    private void loadWeatherData(boolean refresh) {
        List<ItemWeatherLocation> items = WeatherUtils.getLocations();
        AppLog.logDebug(logTag, "ItemWeatherLocation size=" + items.size());
        if (items.size() > 0) {
            requestWeatherUpdate(items.get(0), refresh);
        } else {
            hideLockScreen(false);
        }
    }

    /**
     * Sends the location to WeatherService under the lock-screen action with tab index 0; the
     * results are handled by this activity's WeatherUpdateCallback methods below.
     */
    private void requestWeatherUpdate(ItemWeatherLocation location, boolean refresh) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.service.weather.ACTION_WEATHER_LOCK_SCREEN");
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", location);
        startService(intent);
    }

    /**
     * Inflates the overlay with no parent because it is attached straight to the window manager,
     * not to an activity layout. It then wires the swipe button to dismiss the screen and links
     * the pager with its circle indicator.
     */
    private void setupViews() {
        overlayView = LayoutInflater.from(this).inflate(R.layout.viewparent_lockscreen, null);
        final SwipeButton swipeBtn = overlayView.findViewById(R.id.swipe_btn);
        swipeBtn.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Only the change to active dismisses the screen; a return to inactive does
                // nothing.
                if (active) {
                    hideLockScreen(false);
                }
            }
        });
        viewPager = overlayView.findViewById(R.id.view_pager);
        pageIndicator = overlayView.findViewById(R.id.circle_page_indicator);
        pagerAdapter = new WeatherPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                AppLog.logDebug(logTag, "onPageScrolled=" + position);
            }

            @Override
            public void onPageSelected(int position) {
                AppLog.logDebug(logTag, "onPageSelected=" + position);
                // The unlock button shows only on the clock page; with two pages, these two
                // branches cover every position.
                if (position == 0) {
                    swipeBtn.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    swipeBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                AppLog.logDebug(logTag, "onPageScrollStateChanged=" + state);

            }
        });
    }

    /**
     * Both page layouts contain tv_time and tv_date, so the position decides which field pair gets
     * them: 0 fills the primary fields and any other position fills the secondary ones. The clock
     * is filled at once so a new page does not wait for the next tick to show the time.
     */
    private void bindPageViews(ViewGroup pageView, int position) {
        if (position == 0) {
            primaryTimeView = pageView.findViewById(R.id.tv_time);
            primaryDateView = pageView.findViewById(R.id.tv_date);
            primaryDateView.setSelected(true);
            updateTimeAndDate(primaryDateView, primaryTimeView);
        } else {
            secondaryTimeView = pageView.findViewById(R.id.tv_time);
            secondaryDateView = pageView.findViewById(R.id.tv_date);
            secondaryDateView.setSelected(true);
            updateTimeAndDate(secondaryDateView, secondaryTimeView);
        }
    }

    private void updateTimeAndDate(TextView tvDate, TextView tvTime) {
        String timeNow = DateTimeUtils.getCurrentTime();
        String dateNow = DateTimeUtils.getCurrentDate();
        AppLog.logDebug(logTag, "timeNow=" + timeNow);
        AppLog.logDebug(logTag, "dateNow=" + dateNow);
        // In 12-hour mode WeatherUtils.formatTime rewrites the time. In 24-hour mode the string is
        // split on colons and rejoined with spaced separators, so "14:05" becomes "14 : 05". A
        // string without exactly one colon, such as "14:05:30", leaves the time view unchanged.
        if (!WeatherUtils.settings.use24Hour) {
            tvTime.setText(WeatherUtils.formatTime(timeNow));
        } else {
            String[] timeParts = timeNow.split(":");
            if (timeParts.length == 2) {
                tvTime.setText(timeParts[0] + " : " + timeParts[1]);
            }
        }
        // The date is written whatever the time format.
        tvDate.setText(dateNow);
    }

    /**
     * Tears down in order: clears the background bitmap, stops call-state and clock updates,
     * leaves the registry, then removes the overlay and finishes. The removal block runs only
     * while both the window manager and the overlay are set, and it nulls them. The isLocked
     * value, true when a ring caused the dismissal, reaches WeatherService.lockScreenEnabled only
     * when the overlay was removed. An exception in any step is printed and ends the method at
     * that point.
     */
    public void hideLockScreen(boolean isLocked) {
        try {
            if (backgroundImage != null) {
                backgroundImage.setImageBitmap(null);
            }
            unregisterPhoneListener();
            unregisterReceiver(timeTickReceiver);
            WeatherListenerRegistry.getInstance().removeListener(WLockScreenActivity.class.getSimpleName());

            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
                windowManager = null;
                // Skips finish when the activity is already finishing, for example when this hide
                // was started from onDestroy.
                if (!isFinishing()) {
                    finish();
                }
                WeatherService.lockScreenEnabled = isLocked;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDailyListLoaded(final List<HashMap<String, String>> dailyList, int tabPosition) {
        // The daily list goes to page 1, which is taken from pageContainers rather than found by
        // tag like the other callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup pageView = pageContainers.get("PREFIX_LOCATION1");
                pagerAdapter.bindDailyForecast(pageView, dailyList);
            }
        });
    }


    @Override
    public void onHourlyListLoaded(final List<HashMap<String, String>> hourlyList, int tabPosition) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Page 1 must already be built by the pager; findViewWithTag searches the pager's
                // current children for the tag set in instantiateItem.
                ViewGroup pageView = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindHourlyForecast(pageView, hourlyList);
            }
        });
    }

    /**
     * The icon URL selects the background: WeatherUtils maps it to an icon name, and that name to
     * a drawable resource. The background step is guarded on its own, so a failure there still
     * lets both pages bind. The map is wrapped in a one-element list because the adapter's bind
     * methods read index 0.
     */
    @Override
    public void onWeatherLoaded(final HashMap<String, String> weatherMap, int tabPosition) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = weatherMap.get("icon_url");
                    String iconName = WeatherUtils.getIconName(url);
                    int imageResourceId = WeatherUtils.getBackgroundResource(iconName);
                    // Kept in a field so hideLockScreen can clear its bitmap.
                    backgroundImage = overlayView.findViewById(R.id.lockscreen_background_weather);
                    if (backgroundImage != null) {
                        backgroundImage.setImageResource(imageResourceId);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                List<HashMap<String, String>> currentWeather = new ArrayList<>();
                currentWeather.add(weatherMap);

                // Page 0 gets the short current conditions and page 1 the full details, both from
                // the same map.
                ViewGroup pageView = viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindCurrentConditions(pageView, currentWeather);
                pageView = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindCurrentDetails(pageView, currentWeather);
            }
        });
    }

    @Override
    public void onSunTimesLoaded(final HashMap<String, String> map, int position) {
        // Sunrise and sunset go to the detail page only.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> currentWeather = new ArrayList<>();
                currentWeather.add(map);
                ViewGroup pageView = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindSunTimes(pageView, currentWeather);
            }
        });
    }

    /**
     * Today's forecast fills page 0's header, which holds the location name and the high and low,
     * and fills the high and low on page 1.
     */
    @Override
    public void onTodayForecastLoaded(final HashMap<String, String> map, int position) {
        AppLog.logDebug(logTag, "onLoadWeatherInfoFinished at Lockscreen todaysize=" + map.size());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> currentWeather = new ArrayList<>();
                currentWeather.add(map);
                ViewGroup pageView = viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindLocationHeader(pageView, currentWeather);
                pageView = viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindTemperatureRange(pageView, currentWeather);
            }
        });
    }

    /**
     * Used here only as the signal to end both pull-to-refresh spinners.
     */
    @Override
    public void onTabSelected(int position) {
        AppLog.logDebug(logTag, "onLoadWeatherInfoFinished at lock");
        pagerAdapter.stopRefreshing();
    }

    /**
     * Builds the two fixed pages and fills them with weather data. Each bind method takes a page
     * view and a list whose first element is the data map. The adapter also keeps each page's
     * refresh layout so that stopRefreshing can end both spinners.
     */
    class WeatherPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Context context;
        private SwipeRefreshLayout firstPageRefreshLayout;
        /**
         * Shown in the page-0 header. It stays "-" until onLocationChanged supplies a name, and
         * reaches the view only on the next bindLocationHeader call.
         */
        private String locationName = "-";
        /**
         * Two pages, matching the two branches in instantiateItem and in onPageSelected.
         */
        private int pageCount = 2;
        private SwipeRefreshLayout secondPageRefreshLayout;

        public WeatherPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            AppLog.logDebug(logTag, "position=" + position);
            if (position == 0) {
                view = createCurrentPage(container);
            } else {
                view = createDetailPage(container);
            }
            bindPageViews((ViewGroup) view, position);
            // Pages are looked up later by this tag when weather data arrives.
            view.setTag("PREFIX_LOCATION" + position);
            pageContainers.put("PREFIX_LOCATION" + position, (ViewGroup) view);
            container.addView(view);
            return view;
        }

        /**
         * Inflates the clock page and keeps its refresh layout in firstPageRefreshLayout for
         * stopRefreshing.
         */
        private View createCurrentPage(ViewGroup parent) {
            View pageView = inflater.inflate(R.layout.view_lockscreen, parent, false);
            firstPageRefreshLayout = setupRefreshLayout(pageView, firstPageRefreshLayout);
            return pageView;
        }

        /**
         * Inflates the detail page and keeps its refresh layout in secondPageRefreshLayout for
         * stopRefreshing.
         */
        private View createDetailPage(ViewGroup parent) {
            View pageView = inflater.inflate(R.layout.content_weather, parent, false);
            secondPageRefreshLayout = setupRefreshLayout(pageView, secondPageRefreshLayout);
            return pageView;
        }

        /**
         * Finds the page's SwipeRefreshLayout, colours its spinner, and turns a pull into an
         * update request for the first saved location. With no saved locations the spinner is
         * stopped at once, since no request is sent. Otherwise it keeps spinning until
         * stopRefreshing ends it.
         */
        private SwipeRefreshLayout setupRefreshLayout(View pageView, SwipeRefreshLayout refreshLayout) {
            final SwipeRefreshLayout pageRefreshLayout = pageView.findViewById(R.id.container);
            pageRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
            pageRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> items = WeatherUtils.getLocations();
                    AppLog.logDebug(logTag, "ItemWeatherLocation size=" + items.size());
                    if (items.size() > 0) {
                        requestWeatherUpdate(items.get(0), false);
                    } else {
                        WeatherUtils.stopRefreshing(pageRefreshLayout);
                    }
                }
            });
            return pageRefreshLayout;
        }

        /**
         * Writes only the high and low. The key array and the view array are listed in the same
         * order, and the keyed views and the map are then handed to WeatherViewBinder.
         */
        private void bindTemperatureRange(ViewGroup pageView, List<HashMap<String, String>> currentCondition) {
            HashMap<String, String> map = currentCondition.get(0);
            TextView tvMaxTemp = pageView.findViewById(R.id.tv_max_temp);
            TextView tvMinTemp = pageView.findViewById(R.id.tv_min_temp);
            HashMap<String, TextView> views = new HashMap<>();
            TextView[] viewArr = {tvMaxTemp, tvMinTemp};
            // Here "tv_temp_max" fills the max view and "tv_temp_min" fills the min view.
            views.putAll(WeatherViewBinder.mapViews(views, new String[]{"tv_temp_max", "tv_temp_min"}, viewArr));
            WeatherViewBinder.bindCurrentViews(views, map);
        }

        /**
         * The same high and low binding as bindTemperatureRange, plus the stored location name;
         * used for page 0.
         */
        private void bindLocationHeader(ViewGroup pageView, List<HashMap<String, String>> currentCondition) {
            HashMap<String, String> map = currentCondition.get(0);
            TextView tvMaxTemp = pageView.findViewById(R.id.tv_max_temp);
            TextView tvMinTemp = pageView.findViewById(R.id.tv_min_temp);
            TextView tvLocation = pageView.findViewById(R.id.tv_location);
            tvLocation.setText(locationName);
            HashMap<String, TextView> views = new HashMap<>();
            TextView[] viewArr = {tvMaxTemp, tvMinTemp};
            views.putAll(WeatherViewBinder.mapViews(views, new String[]{"tv_temp_max", "tv_temp_min"}, viewArr));
            WeatherViewBinder.bindCurrentViews(views, map);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes only the view; the pageContainers entry and the clock fields keep their
            // references until the page is built again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // An equality check is enough because instantiateItem returns the page view itself as
            // the key.
            return view.equals((View) object);
        }

        /**
         * Binds eight text fields, listed at matching indexes in the key array and the view array,
         * so a new field must be added to both at the same index. The unit label comes from
         * WeatherUtils, and the same icon URL is loaded into both image views.
         */
        public void bindCurrentDetails(ViewGroup pageView, List<HashMap<String, String>> currentCondition) {

            HashMap<String, String> map = currentCondition.get(0);
            TextView tvHumidity = pageView.findViewById(R.id.tv_humidity);
            TextView tvRain = pageView.findViewById(R.id.tv_precipitation);
            TextView tvWindChill = pageView.findViewById(R.id.tv_wind_chill);
            TextView tvDewPoint = pageView.findViewById(R.id.tv_dew_point);
            TextView tvPressure = pageView.findViewById(R.id.tv_pressure);
            TextView tvTemperature = pageView.findViewById(R.id.tv_temp);
            TextView tvWeatherStatus = pageView.findViewById(R.id.tv_wea_status);
            TextView tvWind = pageView.findViewById(R.id.tv_wind);
            TextView tvUnitTemp = pageView.findViewById(R.id.tv_unit_temp);

            ImageView ivIconWeatherly = pageView.findViewById(R.id.iv_weather_icon_weatherly);
            ImageView ivWeatherIcon = pageView.findViewById(R.id.iv_detail_weather_icon);

            HashMap<String, TextView> views = new HashMap<String, TextView>();
            TextView[] viewArr = {tvTemperature, tvWind, tvWeatherStatus, tvHumidity, tvRain, tvWindChill, tvDewPoint, tvPressure};
            views.putAll(WeatherViewBinder.mapViews(views, new String[]{"tv_temp", "tv_wind", "tv_weather_status", "tv_humidity", "tv_precip", "tv_wind_chill", "tv_dew_point", "tv_pressure"}, viewArr));
            WeatherViewBinder.bindCurrentViews(views, map);

            WeatherUtils.setTemperatureUnit(tvUnitTemp);
            WeatherUtils.loadWeatherIcon(context, ivIconWeatherly, map.get("icon_url"));
            WeatherUtils.loadWeatherIcon(context, ivWeatherIcon, map.get("icon_url"));
        }

        public void bindSunTimes(ViewGroup pageView, List<HashMap<String, String>> sun) {
            HashMap<String, String> map = sun.get(0);
            TextView tvSunset = pageView.findViewById(R.id.tv_sunset);
            TextView tvSunrise = pageView.findViewById(R.id.tv_sunrise);
            HashMap<String, TextView> views = new HashMap<>();
            TextView[] viewArr = {tvSunrise, tvSunset};
            // Sunrise comes before sunset in both arrays, keeping keys and views paired.
            views.putAll(WeatherViewBinder.mapViews(views, new String[]{"tv_sunrise", "tv_sunset"}, viewArr));
            WeatherViewBinder.bindCurrentViews(views, map);
        }

        /**
         * Builds a new horizontal adapter on every call, replacing any earlier one, and fills its
         * backing list after attaching it; notifyDataSetChanged then makes the list draw the new
         * items. The link for more hourly items is hidden.
         */
        public void bindHourlyForecast(ViewGroup pageView, List<HashMap<String, String>> forecastList) {
            TextView tvMoreHourly = pageView.findViewById(R.id.tv_more_hourly);
            tvMoreHourly.setVisibility(View.GONE);
            RecyclerView recyclerViewHourly = pageView.findViewById(R.id.rv_weather_hourly);
            List<ItemHourly> itemHourlyList = new ArrayList<>();
            HourlyAdapter hourlyAdapter = new HourlyAdapter(context, itemHourlyList);
            recyclerViewHourly.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            recyclerViewHourly.setAdapter(hourlyAdapter);
            itemHourlyList.clear();
            itemHourlyList.addAll(WeatherViewBinder.toHourlyItems(forecastList));
            hourlyAdapter.notifyDataSetChanged();
        }

        /**
         * Same pattern as bindHourlyForecast, but vertical and with nested scrolling turned off
         * for the list; the link for more daily items is hidden.
         */
        public void bindDailyForecast(ViewGroup pageView, List<HashMap<String, String>> forecastList) {
            TextView tvMoreDaily = pageView.findViewById(R.id.tv_more_daily);
            tvMoreDaily.setVisibility(View.GONE);
            RecyclerView recyclerViewDaily = pageView.findViewById(R.id.rv_weather_daily);
            recyclerViewDaily.setNestedScrollingEnabled(false);
            List<ItemDaily> itemDailyList = new ArrayList<>();
            DailyAdapter dailyAdapter = new DailyAdapter(context, itemDailyList);
            recyclerViewDaily.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerViewDaily.setAdapter(dailyAdapter);
            itemDailyList.clear();
            itemDailyList.addAll(WeatherViewBinder.toDailyItems(forecastList));
            dailyAdapter.notifyDataSetChanged();
        }

        /**
         * Fills page 0's temperature, wind and status text plus the unit label and the icon; the
         * status and wind views are set selected as they are bound.
         */
        public void bindCurrentConditions(ViewGroup pageView, List<HashMap<String, String>> currentCondition) {
            HashMap<String, String> map = currentCondition.get(0);
            TextView tvTemperature = pageView.findViewById(R.id.tv_temp);
            TextView tvWeatherStatus = pageView.findViewById(R.id.tv_wea_status);
            tvWeatherStatus.setSelected(true);
            TextView tvWind = pageView.findViewById(R.id.tv_wind);
            tvWind.setSelected(true);
            ImageView ivWeatherIcon = pageView.findViewById(R.id.iv_weather_icon);
            TextView tvUnitTemp = pageView.findViewById(R.id.tv_unit_temp);
            HashMap<String, TextView> views = new HashMap<>();
            TextView[] viewArr = {tvTemperature, tvWind, tvWeatherStatus};
            views.putAll(WeatherViewBinder.mapViews(views, new String[]{"tv_temp", "tv_wind", "tv_weather_status"}, viewArr));
            WeatherViewBinder.bindCurrentViews(views, map);
            WeatherUtils.setTemperatureUnit(tvUnitTemp);
            WeatherUtils.loadWeatherIcon(context, ivWeatherIcon, map.get("icon_url"));
        }

        /**
         * Each refresh layout field is set only once its page has been created.
         */
        public void stopRefreshing() {
            WeatherUtils.stopRefreshing(firstPageRefreshLayout);
            WeatherUtils.stopRefreshing(secondPageRefreshLayout);
        }
    }

    /**
     * Only stores the name; the header text changes on the next today-forecast callback.
     */
    @Override
    public void onLocationChanged(ItemWeatherLocation location) {
        pagerAdapter.setLocationName(location.getName());
    }

    // Dismisses the lock screen as soon as the phone starts ringing.
    private class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Only ringing acts; idle and off-hook are just logged. Passing true stores a locked
            // state in WeatherService.lockScreenEnabled when the overlay is removed.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.d(logTag, "callstate CALL_STATE_IDLE 1");
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    Log.d(logTag, "callstate CALL_STATE_OFFHOOK 1");
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    Log.d(logTag, "callstate CALL_STATE_RINGING 1");
                    hideLockScreen(true);
                    break;
                }
            }
        }
    }

    /**
     * Subscribes to call-state changes only.
     */
    private void registerPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all further callbacks to the listener.
     */
    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and only reaches receivers registered in code, hence
     * the registerReceiver call in onCreate. Each clock is updated only if its page has been
     * built, and the catch stops a failed update from escaping the receiver.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (primaryDateView != null) {
                        updateTimeAndDate(primaryDateView, primaryTimeView);
                    }
                    if (secondaryDateView != null) {
                        updateTimeAndDate(secondaryDateView, secondaryTimeView);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
