/*
 * Runs the weather service's background work on a Looper. It finds a location (from a one-shot GPS
 * or network fix, from the first cached location, or from LocationLookupTask) and names it by
 * reverse geocoding when needed. It then starts WeatherLoadTask for a tab and sends each result to
 * that tab's detail fragment and to the lock screen, both looked up in WeatherListenerRegistry.
 * For tab 0 only, results also fill the shared ItemNotifier and ItemWeatherWidget, which feed the
 * ongoing foreground notification, the widgets and the temperature warning. Timestamps and flags
 * kept in AppPreferences decide between cached and fresh data and whether a warning may fire.
 */
package com.dallavan.weatherapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.listeners.MainUiHolder;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.tasks.LocationLookupTask;
import com.dallavan.weatherapp.tasks.ReverseGeocodeTask;
import com.dallavan.weatherapp.tasks.WeatherLoadTask;
import com.dallavan.weatherapp.fragments.WeatherDetailFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemNotifier;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Handler so it is tied to the Looper given to the constructor, and implements
 * WeatherLoadListener so that every WeatherLoadTask started by fetchWeather reports its results
 * back through the on* callbacks below.
 */
public class WeatherUpdateHandler extends Handler implements WeatherLoadTask.WeatherLoadListener {

    private static final String LOG_TAG = "b";
    /**
     * Holds the tab 0 values that the home screen widgets show. updateWidgetCurrent,
     * updateWidgetDaily and updateWidgetLocation each fill part of it, and only
     * updateWidgetLocation writes it to the cache through WeatherUtils.cacheWidget.
     */
    private ItemWeatherWidget weatherWidget;
    /**
     * Holds the tab 0 values that the foreground notification shows: location name, status, icon
     * URL, temperature with a degree sign, and time. It is filled piecemeal by loadWeatherData,
     * updateWeatherStatus and updateTimeZone, so a notification built earlier may show older
     * fields.
     */
    private ItemNotifier notifier;
    /**
     * When it receives an intent with action ACTION_RELOAD_NOTIFICATION, it starts a full reload
     * through reloadWeather: a new location request plus a tab 0 load.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("ACTION_RELOAD_NOTIFICATION")) {
                reloadWeather();
            }
        }
    };
    private WeatherService service;
    /**
     * The tab most recently passed to loadWeatherForTab. The load callbacks do not read it; they
     * use the tab index that WeatherLoadTask hands back.
     */
    private int tabIndex = 0;
    private LocationManager locationManager = null;
    /**
     * Requests ask for fixes at most every 2000 ms, and MIN_DISTANCE_M of 0 means no movement is
     * needed. Only the first fix is used anyway, because onLocationChanged removes both listeners.
     */
    private static final int LOCATION_INTERVAL_MS = 2000;
    private static final float MIN_DISTANCE_M = 0;
    /**
     * The order matters: requestLocationUpdates registers index 0 for GPS and index 1 for the
     * network provider, while removeLocationUpdates removes all entries.
     */
    ProviderListener[] locationListeners = {
        new ProviderListener("gps"),
        new ProviderListener("network")
    };

    /**
     * A listener per provider. The constructor only logs, and the provider name is not kept, so
     * both instances behave the same.
     */
    private class ProviderListener implements LocationListener {
        public ProviderListener(String provider) {
            AppLog.logDebug(LOG_TAG, "LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // only need 1 location update
            removeLocationUpdates();
            if (location != null) {
                // The new location has a null name, so ensureLocationName will reverse geocode it
                // before display.
                ensureLocationName(new ItemWeatherLocation(null, location.getLatitude(), location.getLongitude()));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            AppLog.logDebug(LOG_TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLog.logDebug(LOG_TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AppLog.logDebug(LOG_TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Builds empty notifier and widget holders and at once asks for location updates. That call
     * also creates the LocationManager that requestLocationUpdates needs later.
     */
    public WeatherUpdateHandler(Looper looper, WeatherService weatherService, WeatherService.LocationListener2 callback) {
        super(looper);
        service = weatherService;
        notifier = new ItemNotifier();
        weatherWidget = new ItemWeatherWidget();
        startLocationUpdates();
    }

    /**
     * Asks both providers for a fresh fix and loads tab 0 in parallel. The fix, when it arrives,
     * goes through ensureLocationName separately from the tab 0 load.
     */
    public void reloadWeather() {
        requestLocationUpdates();
        loadWeatherForTab(0);

    }

    /**
     * Picks a cache file per tab. Only tab 0 can use the cached location path; every other tab
     * goes straight to a network lookup, or shows a toast when offline.
     */
    public void loadWeatherForTab(int tab) {
        tabIndex = tab;
        File jsonCacheFile;
        // For example, tab 2 gives LoadWeatherInfoAsync_tab_2.json, while tab 0 uses
        // LoadWeatherInfoAsync.json.
        if (tabIndex != 0) {
            jsonCacheFile = new File(service.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", tabIndex));
        } else {
            jsonCacheFile = new File(service.getCacheDir(), "LoadWeatherInfoAsync.json");
        }
        if (jsonCacheFile.exists() && tab == 0) {
            List<ItemWeatherLocation> cacheItems = WeatherUtils.loadCachedLocations();
            AppLog.logDebug(LOG_TAG, "load from cache=" + cacheItems.size());
            if (cacheItems.size() > 0) {
                // The first cached location is the one shown. The list is loaded a second time
                // here rather than reused from cacheItems.
                ItemWeatherLocation location = WeatherUtils.loadCachedLocations().get(0);
                // Marks the item as cached so displayWeatherInfo does not write it back to the
                // location cache.
                location.itemFromCached = true;
                AppLog.logDebug(LOG_TAG, "load from cached item =" + location);
                AppLog.logDebug("cached item from prefs: " + location);
                ensureLocationName(location);
                // The cached location is displayed first. A new network location lookup follows
                // only when a network is available and the device is not on Wi-Fi.
                if (WeatherUtils.isNetworkAvailable(service) && !WeatherUtils.isOnWifi(service)) {
                    AppLog.logDebug(LOG_TAG, "load from network");
                    loadCurrentWeather();
                } else {
                    AppLog.logDebug(LOG_TAG, "no network to load data.");
                }
            } else {
                // With a cache file but no cached locations, the file is deleted and the method
                // runs again. The second pass finds no file and takes the network branch below.
                jsonCacheFile.delete();
                loadWeatherForTab(tab);
            }
        } else {
            if (WeatherUtils.isNetworkAvailable(service)) {
                loadCurrentWeather();
            } else {
                Toast.makeText(service, service.getString(R.string.please_connect_to_network), Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    /**
     * Looks up the current location by passing an empty name to loadLocation.
     */
    private void loadCurrentWeather() {
        loadLocation("");
    }

    /**
     * Runs LocationLookupTask on the shared thread pool. A found location goes on to be named and
     * displayed, and a null result is reported as a location error to the main UI.
     */
    private void loadLocation(String name) {
        new LocationLookupTask(service, name).setListener(new LocationLookupTask.LocationLookupListener() {
            @Override
            public void onLocationFound(ItemWeatherLocation weatherLocation) {
                if (weatherLocation != null) {
                    ensureLocationName(weatherLocation);
                } else {
                    onLocationLoadFailed();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tells the UI's current LocationsListener, if one is registered in MainUiHolder, that no
     * location could be found. Otherwise the failure is only logged.
     */
    private void onLocationLoadFailed() {
        AppLog.logDebug(LOG_TAG, "handleLoadLocationFailed at service handle");
        MainUiHolder.LocationsListener currentListener = MainUiHolder.getInstance().getCurrentListener();
        if (currentListener != null) {
            currentListener.onLocationError();
        }
    }

    /**
     * Makes sure the location has a name before display. A null name starts ReverseGeocodeTask
     * with latitude and longitude; a non-null name is displayed at once.
     */
    private void ensureLocationName(final ItemWeatherLocation weatherLocation) {
        if (weatherLocation.getName() == null) {
            new ReverseGeocodeTask(service).setListener(new ReverseGeocodeTask.ReverseGeocodeListener() {
                @Override
                public void onReverseGeocoded(ItemWeatherLocation locationWithName) {
                    // Copies only the geocoded name into the original object, so coordinates and
                    // the itemFromCached flag stay as they were.
                    weatherLocation.setName(locationWithName.getName());
                    displayWeatherInfo(weatherLocation);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //
                    weatherLocation.getLatitude(), weatherLocation.getLongtitude());
        } else {
            displayWeatherInfo(weatherLocation);
        }
    }

    /**
     * Chooses cached or fresh weather for a tab from how long ago that tab last updated. For tab 0
     * it also records the location name for the notification.
     */
    public void loadWeatherData(ItemWeatherLocation weatherLocation, int tab) {
        AppLog.logDebug("loadWeatherData for tabIndex: " + tab);
        if (tab == 0) {
            notifier.setNameLocation(weatherLocation.getName());
        }
        long current = System.currentTimeMillis();
        // Each tab has its own timestamp key, such as EXTRA_LAST_UPDATED_0. A missing key reads as
        // 0, which makes stepTime huge and forces a fresh load.
        long lastUpdated = AppPreferences.getInstance().getLong("EXTRA_LAST_UPDATED_" + tab, 0);
        long stepTime = current - lastUpdated;
        AppLog.logDebug(LOG_TAG, "steptime=" + stepTime);
        // For example, a last update 20 seconds ago, when HALF_MINUTE_MILLIS is 30000, reads from
        // cache. A last update five minutes ago with a network loads fresh. With no network, the
        // cache is always used.
        if (stepTime <= WeatherConstants.HALF_MINUTE_MILLIS || !WeatherUtils.isNetworkAvailable(service)) {
            fetchWeather(true, weatherLocation, tab);
        } else {
            fetchWeather(false, weatherLocation, tab);
        }
    }

    /**
     * Each call starts a new WeatherLoadTask. Its results come back through onCurrentWeather,
     * onForecast, onHourlyForecast, onSunTimes, onTodayForecast and onLocationUpdated.
     */
    public void fetchWeather(boolean fromCache, ItemWeatherLocation locationWithName, int tabIdx) {
        new WeatherLoadTask(service, locationWithName, fromCache, tabIdx).setListener(this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands a named location to the registered listeners, keyed by the simple names of
     * WeatherPagerFragment and WLockScreenActivity.
     */
    private void displayWeatherInfo(ItemWeatherLocation weatherLocation) {

        // Names of length 0 or 1 are dropped silently, as are null locations, so nothing is cached
        // or sent for them.
        if (weatherLocation != null && weatherLocation.getName() != null
                && weatherLocation.getName().length() > 1) {

            // Only locations that did not come from the cache are written to it, which keeps
            // loadWeatherForTab from caching the entry it just read.
            if (!weatherLocation.itemFromCached) {
                AppLog.logDebug("displayWeatherInfo: " + weatherLocation);
                WeatherUtils.cacheLocation(weatherLocation);
            }
            WeatherService.LocationListener2 pager = WeatherListenerRegistry.getInstance().getListener(//
                    WeatherPagerFragment.class.getSimpleName());
            WeatherService.LocationListener2 lockScreenListener = WeatherListenerRegistry.getInstance().getListener(//
                    WLockScreenActivity.class.getSimpleName());
            // The lock screen is told about the new location whether or not the pager exists.
            if (lockScreenListener != null) {
                AppLog.logDebug("callback to application lockscreen displayWeatherInfo: " + weatherLocation);
                lockScreenListener.onLocationChanged(weatherLocation);
            }
            boolean isKilled = AppPreferences.getInstance().getBoolean("EXTRA_APP_KILLED", false);
            if (pager != null) {
                AppLog.logDebug("callback to application displayWeatherInfo: " + weatherLocation);
                pager.onLocationChanged(weatherLocation);
            } else if (isKilled) {
                AppLog.logDebug(LOG_TAG, "noti date=" + notifier.getTime());
                loadWeatherData(weatherLocation, 0);
            }
        }
    }

    /**
     * Looks up the detail fragment for one tab under the key WeatherDetailFragment plus underscore
     * plus tab, for example WeatherDetailFragment_1. It returns null when that tab has no
     * registered listener.
     */
    private WeatherService.WeatherUpdateCallback getTabListener(int tab) {
        return (WeatherService.WeatherUpdateCallback) //
                WeatherListenerRegistry.getInstance().getListener(WeatherDetailFragment.class.getSimpleName()
                        + "_" + tab);
    }

    /**
     * Looks up the lock screen by its simple class name and casts the result to
     * WeatherUpdateCallback, as the on* callbacks require.
     */
    private WeatherService.WeatherUpdateCallback getLockScreenListener() {
        return (WeatherService.WeatherUpdateCallback) //
                WeatherListenerRegistry.getInstance().getListener(WLockScreenActivity.class.getSimpleName());
    }

    /**
     * The tab's fragment and the lock screen both receive the daily list, for every tab. Either
     * listener may be absent.
     */
    @Override
    public void onForecast(List<HashMap<String, String>> weatherList, int tabIdx) {
        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        if (tabListener != null) {
            tabListener.onDailyListLoaded(weatherList, tabIdx);
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        if (lockScreenListener != null) {
            lockScreenListener.onDailyListLoaded(weatherList, tabIdx);
        }
    }

    @Override
    public void onHourlyForecast(List<HashMap<String, String>> weatherInfoList, int tabIdx) {
        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        if (tabListener != null) {
            tabListener.onHourlyListLoaded(weatherInfoList, tabIdx);
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        if (lockScreenListener != null) {
            lockScreenListener.onHourlyListLoaded(weatherInfoList, tabIdx);
        }
    }

    /**
     * Walks the hourly forecast and logs where a thunderstorm run starts and where it ends. It
     * keeps the index of the last stormy hour in EXTRA_LAST_THUNDERSTORMS_HOUR between iterations.
     */
    private void checkHourlyThunderstorms(List<HashMap<String, String>> hourlyForecast) {
        if (hourlyForecast == null || hourlyForecast.size() <= 0) {
            return;
        }
        int hour1, hour2;
        hour1 = -2;
        // Resetting the stored index to -2 makes a storm at index 0 count as a new run, because -2
        // + 1 = -1 is less than 0.
        AppPreferences.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", hour1);
        for (int i = 0; i < hourlyForecast.size(); i++) {
            HashMap<String, String> hourly = hourlyForecast.get(i);
            String fctCode = hourly.get("fctcode");
            boolean isThunderstorms = DateTimeUtils.isThunderstorm(fctCode);
            String hr = hourly.get("hour");
            String min = hourly.get("min");
            String time = hr + ":" + min;
            String timeStr = WeatherUtils.settings.use24Hour ? time : WeatherUtils.formatTime(time);
            String condition = hourly.get("condition");
            String fctStr = DateTimeUtils.getConditionText(fctCode);
            AppLog.logDebug(LOG_TAG, "Hour " + i + ": timeStr=" + timeStr + "_"
                    + "condition=" + condition + "_fctStr=" + fctStr + "_thunderstorm=" + isThunderstorms);
            if (isThunderstorms) {
                // A storm at i counts as a new run only when the previous stormy index plus one is
                // below i. With storms at 2 and 3: at i=2, -2+1=-1<2 logs an alert; at i=3, 2+1=3
                // is not below 3, so no alert.
                hour1 = AppPreferences.getInstance().getInt("EXTRA_LAST_THUNDERSTORMS_HOUR", -2) + 1;
                hour2 = i;
                AppLog.logDebug(LOG_TAG, "hour1=" + hour1 + "_hour2=" + hour2);
                if (hour1 < hour2) {
                    //alert
                    String preTime = WeatherUtils.getPreAlertTime(time);
                    AppLog.logDebug(LOG_TAG, "alert at " + hour2 + "_preTime=" + preTime);
                }
                //check cancel alert
                if (i + 1 < hourlyForecast.size()) {
                    HashMap<String, String> nextHourly = hourlyForecast.get(i + 1);
                    if (!DateTimeUtils.isThunderstorm(nextHourly.get("fctcode"))) {
                        AppLog.logDebug(LOG_TAG, "cancel alarm at " + time);
                    }
                }
                // Stores this stormy index so the next stormy hour can tell whether it continues
                // the same run.
                AppPreferences.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", i);
            }
        }
    }

    /**
     * Shows the warning only when time_notify_warning lies within ONE_MINUTE_MILLIS of now. A
     * stored value of 0 fails that check, so each stored timestamp allows at most one warning.
     */
    public void showRecentWarning(int temp) {
        long lastTime = AppPreferences.getInstance().getLong("time_notify_warning", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTime <= WeatherConstants.ONE_MINUTE_MILLIS) {
            notifyTemperatureWarning(temp);
            // Clearing the timestamp after showing stops a second current weather result within
            // the same minute from warning again.
            AppPreferences.getInstance().putLong("time_notify_warning", 0);
        }
    }

    /**
     * Builds one notification from every enabled temperature rule the value meets, joined by
     * newlines, and posts nothing when no rule applies.
     */
    public void notifyTemperatureWarning(int temp) {
        StringBuilder warningMessageBuilder = new StringBuilder();
        AppPreferences settings = AppPreferences.getInstance();
        NotificationManager notificationManager;
        // With the defaults, a temperature of 0 meets the coat rule (0 <= 16) and the low rule (0
        // <= 0), giving two lines. The high rule depends on DEFAULT_HIGH_TEMP.
        if (settings.getBoolean("enable_coat", true) && temp <= settings.getInt("value_coat_temp", 16)) {
            warningMessageBuilder.append(TextUtils.isEmpty(warningMessageBuilder.toString()) ? ""
                    : "\n")
                    .append(service.getString(R.string.msg_need_coat));
        }
        if (settings.getBoolean("enable_low_temp", true)
                && temp <= settings.getInt("value_low_temp", 0)) {
            warningMessageBuilder.append(TextUtils.isEmpty(warningMessageBuilder.toString()) ? ""
                    : "\n").append(service.getString(R.string.msg_low_temperature));
        }
        if (settings.getBoolean("enable_high_temp", true)
                && temp >= settings.getInt("value_high_temp", WeatherConstants.DEFAULT_HIGH_TEMP)) {
            warningMessageBuilder.append(TextUtils.isEmpty(warningMessageBuilder.toString()) ? ""
                    : "\n").append(service.getString(R.string.msg_high_temperature));
        }
        String warningMessage = warningMessageBuilder.toString();
        if (TextUtils.isEmpty(warningMessage)) {
            return;
        }
        notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, sound, priority and lights come from the channel, so a
        // high-importance warning channel is created first. Creating a channel that already exists
        // only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "weather_warning_channel";
            String channelName = service.getString(R.string.prepare_your_day);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent startAppIntent = new Intent(service, MainActivity.class);
        // Tapping the warning opens MainActivity. The notification is dismissed on tap because of
        // setAutoCancel(true).
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(service, "weather_warning_channel");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(service.getString(R.string.prepare_your_day))
                .setContentText(warningMessage).setStyle(new NotificationCompat.BigTextStyle().bigText(warningMessage))
                .setAutoCancel(true).setContentIntent(pendingIntent);
        // Below O there are no channels, so priority and sound are set on the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        if (AppPreferences.getInstance().getBoolean("enable_notification_ringtone", true)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (AppPreferences.getInstance().getBoolean("enable_notification_vibrate", true)) {
            // The pattern alternates wait and vibrate times in milliseconds: wait 1 s, vibrate 1
            // s, wait 1 s, vibrate 1 s, wait 1 s.
            builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
        }
        // The fixed WARNING_NOTIFICATION_ID makes a new warning replace the previous one instead
        // of stacking.
        notificationManager.notify(WeatherConstants.WARNING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Sends current conditions to the tab's fragment and to the lock screen. For tab 0 it also
     * refreshes the notifier, the widget, the temperature warning and last_time_update.
     */
    @Override
    public void onCurrentWeather(HashMap<String, String> weatherInfo, int tabIdx) {
        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        if (tabListener != null) {
            tabListener.onWeatherLoaded(weatherInfo, tabIdx);
        }
        if (tabIdx == 0) {
            updateWeatherStatus(weatherInfo);
            updateWidgetCurrent(weatherInfo);
            // "temp_c" is "--" (-999 here) when the feed has none; then no warning is checked.
            int temp = WeatherUtils.parseInteger(weatherInfo.get("temp_c"));
            if (temp != -999) {
                showRecentWarning(temp);
            }
            AppPreferences.getInstance().putLong("last_time_update", System.currentTimeMillis());
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        if (lockScreenListener != null) {
            lockScreenListener.onWeatherLoaded(weatherInfo, tabIdx);
        }
    }

    /**
     * The temperature follows the Celsius setting and gets a degree sign, for example "21°".
     * buildNotification later strips that last character again to choose the small icon.
     */
    private void updateWeatherStatus(HashMap<String, String> weatherInfo) {
        notifier.setWeatherStatus(weatherInfo.get("weather"));
        notifier.setWeatherUrl(weatherInfo.get("icon_url"));
        String temp = "";
        if (WeatherUtils.settings.celsius) {
            temp = weatherInfo.get("temp_c") + "\u00b0";
        } else {
            temp = weatherInfo.get("temp_f") + "\u00b0";
        }
        notifier.setTemperature(temp);
    }

    /**
     * Fills the widget holder with temperature, wind, status and icon, picking units from the
     * current settings.
     */
    private void updateWidgetCurrent(HashMap<String, String> weatherInfo) {
        String tempValueC = "";
        String tempValueF = "";
        String wind = "";
        String windValue = "";

        tempValueC = tempValueC + weatherInfo.get("temp_c");
        tempValueF = tempValueF + weatherInfo.get("temp_f");
        weatherWidget.setTemp(WeatherUtils.settings.celsius ? tempValueC : tempValueF);
        windValue = WeatherUtils.settings.windInMph ? weatherInfo.get("wind_mph") + " mph"
                : weatherInfo.get("wind_kph") + " kph";
        // For example, wind_dir "NW" with wind_kph "12" and km/h units gives "NW | 12 kph".
        wind = weatherInfo.get("wind_dir") + " | " + windValue;

        weatherWidget.setWind(wind);
        weatherWidget.setWeatherStatus(weatherInfo.get("weather"));
        weatherWidget.setWeatherIcon(weatherInfo.get("icon_url"));

    }

    /**
     * Passes sunrise and sunset data on to the tab's fragment and to the lock screen unchanged.
     */
    @Override
    public void onSunTimes(HashMap<String, String> sunTimes, int tabIdx) {
        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        if (tabListener != null) {
            tabListener.onSunTimesLoaded(sunTimes, tabIdx);
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        if (lockScreenListener != null) {
            lockScreenListener.onSunTimesLoaded(sunTimes, tabIdx);
        }
    }

    /**
     * For tab 0, the local time from tz_long updates both the notification and the widget, and the
     * day's high and low go to the widget.
     */
    @Override
    public void onTodayForecast(HashMap<String, String> forecastToday, int tabIdx) {
        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        if (tabListener != null) {
            tabListener.onTodayForecastLoaded(forecastToday, tabIdx);
        }
        if (tabIdx == 0) {
            updateTimeZone(forecastToday);
            updateWidgetDaily(forecastToday);
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        if (lockScreenListener != null) {
            lockScreenListener.onTodayForecastLoaded(forecastToday, tabIdx);
        }
    }

    /**
     * Element [1] of the split tz_long value is the time, shown as-is in 24-hour mode or converted
     * by WeatherUtils.formatTime otherwise.
     */
    private void updateTimeZone(HashMap<String, String> response) {
        //update current time
        String[] dateTime = DateTimeUtils.splitDateTime(response.get("tz_long"));
        String time = dateTime[1];
        notifier.setTime(WeatherUtils.settings.use24Hour ? time : WeatherUtils.formatTime(time));
    }

    /**
     * High and low come in the chosen unit with a degree sign. The date part of tz_long ([0]) and
     * its time part ([1]) fill the widget's date and time.
     */
    private void updateWidgetDaily(HashMap<String, String> forecastToday) {
        String maxTemp;
        String minTemp;
        maxTemp = WeatherUtils.settings.celsius ? forecastToday.get("high_celsius")
                : forecastToday.get("high_fahrenheit");
        minTemp = WeatherUtils.settings.celsius ? forecastToday.get("low_celsius")
                : forecastToday.get("low_fahrenheit");
        weatherWidget.setMaxTemp(maxTemp + "\u00b0");
        weatherWidget.setMinTemp(minTemp + "\u00b0");
        String[] dateTime = DateTimeUtils.splitDateTime(forecastToday.get("tz_long"));
        String time = dateTime[1];
        weatherWidget.setTime(WeatherUtils.settings.use24Hour ? time : WeatherUtils.formatTime(time));
        weatherWidget.setDate(dateTime[0]);
    }

    /**
     * Tells the tab's fragment and the lock screen that the tab's location was updated. For tab 0
     * it also refreshes the widgets and the foreground notification.
     */
    @Override
    public void onLocationUpdated(ItemWeatherLocation weatherLocation, int tabIdx) {

        WeatherService.WeatherUpdateCallback tabListener = getTabListener(tabIdx);
        AppLog.logDebug(LOG_TAG, "listener app=" + tabListener + ", tabIndex: " + tabIdx);
        if (tabListener != null) {
            tabListener.onTabSelected(tabIdx);
        }
        if (tabIdx == 0) {
            boolean isShowNoti = AppPreferences.getInstance().getBoolean("ENABLE_WEATHER_NOTIFICATION", true);
            AppLog.logDebug(LOG_TAG, "update notification=" + isShowNoti);
            // The widget holder is cached before updateAllWidgets runs, so the widgets redraw with
            // the new name and coordinates.
            updateWidgetLocation(weatherLocation);
            service.updateAllWidgets(false);

            // ENABLE_WEATHER_NOTIFICATION, on by default, decides whether the service runs in the
            // foreground with the weather notification or leaves the foreground and drops it.
            if (isShowNoti) {
                showForegroundNotification();
            } else {
                hideForegroundNotification();
            }
        }
        // send callback to lock screen
        WeatherService.WeatherUpdateCallback lockScreenListener = getLockScreenListener();
        AppLog.logDebug(LOG_TAG, "listenerLock=" + lockScreenListener);
        if (lockScreenListener != null) {
            lockScreenListener.onTabSelected(tabIdx);
        }
    }

    private void updateWidgetLocation(ItemWeatherLocation weatherLocation) {
        weatherWidget.setName(weatherLocation.getName());
        weatherWidget.setLatitude(weatherLocation.getLatitude());
        weatherWidget.setLongtitude(weatherLocation.getLongtitude());
        WeatherUtils.cacheWidget(weatherWidget);
    }

    public void showForegroundNotification() {
        if (notifier == null) {
            return;
        }
        Notification notification = buildNotification(service, notifier);
        // Calling startForeground again with the same ONGOING_NOTIFICATION_ID replaces the shown
        // notification, which is how each tab 0 update refreshes it.
        service.startForeground(WeatherConstants.ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Passing true removes the ongoing notification as well as leaving the foreground state.
     */
    public void hideForegroundNotification() {
        service.stopForeground(true);
    }

    /**
     * Builds the ongoing weather notification from a notifier. The layout comes from
     * notification_position, and an expanded view with a five-item forecast read from the tab 0
     * cache file is added when the setting allows it.
     */
    public Notification buildNotification(Context context, ItemNotifier pNotifier) {

        // A low-importance channel without vibration or badge keeps the ongoing notification quiet
        // on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "weather_channel";
            String channelName = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "weather_channel");
        Intent intent = new Intent(service, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setTicker(service.getResources().getString(R.string.app_name));
        // With setOnlyAlertOnce, repeated updates through startForeground do not alert the user
        // each time.
        builder.setOnlyAlertOnce(true);
        try {
            // Removes the trailing degree sign, so "21°" becomes "21" for the icon lookup. A null
            // or empty temperature throws here.
            String temp =
                    pNotifier.getTemperature().substring(0, pNotifier.getTemperature().length() - 1);
            builder.setSmallIcon(WeatherUtils.getWeatherIconResource(service, temp));
        } catch (Exception e) {
            e.printStackTrace();
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setAutoCancel(false);
        //custom notification view
        int resId = R.layout.weather_notification_1;
        int notiPos = AppPreferences.getInstance().getInt("notification_position", 0);
        RemoteViews collapsed = null;
        RemoteViews expanded = null;
        // Values 0 and 1 give a collapsed layout only. Value 2 adds an expanded daily view and
        // value 3 an expanded hourly view, both on layout 3. Any other value keeps layout 1 with
        // no expanded view.
        switch (notiPos) {
            case 0:
                resId = R.layout.weather_notification_1;
                break;
            case 1:
                resId = R.layout.weather_notification_2;
                break;
            case 2:
                resId = R.layout.weather_notification_3;
                expanded = new RemoteViews(service.getPackageName(), R.layout.weather_notification_3_expanded);
                break;
            case 3:
                resId = R.layout.weather_notification_3;
                expanded = new RemoteViews(service.getPackageName(), R.layout.weather_notification_4_expanded);
                break;
        }

        collapsed = new RemoteViews(service.getPackageName(), resId);
        if (pNotifier != null) {
            bindNotifierViews(collapsed, pNotifier);
            // The sync button sends ACTION_WEATHER_WIDGET to WeatherService. The same
            // PendingIntent is attached to both the collapsed and the expanded view.
            Intent syncIntent = new Intent(service, WeatherService.class);
            syncIntent.setAction("com.service.weather.ACTION_WEATHER_WIDGET");

            PendingIntent syncPendingIntent =
                    PendingIntent.getService(service, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            collapsed.setOnClickPendingIntent(R.id.iv_sync, syncPendingIntent);
            // Only positions 2 and 3 create an expanded view. Position 2 gets daily rows and
            // position 3 gets hourly rows.
            if (expanded != null) {
                bindNotifierViews(expanded, pNotifier);
                if (notiPos == 2) {
                    bindDailyForecast(expanded);
                } else {
                    bindHourlyForecast(expanded);
                }
                expanded.setOnClickPendingIntent(R.id.iv_sync, syncPendingIntent);
                builder.setCustomBigContentView(expanded);
            }
        }
        builder.setCustomContentView(collapsed);
        return builder.build();
    }

    /**
     * Reads the tab 0 cache file and fills up to five hourly slots. If the file is missing, holds
     * 10 characters or fewer, or fails to parse, the slots are left as the layout defines them.
     */
    private void bindHourlyForecast(RemoteViews remoteViews) {
        File jsonCacheFile = new File(service.getCacheDir(), "LoadWeatherInfoAsync.json");
        if (!jsonCacheFile.exists()) {
            return;
        }
        String jsonString = FileUtils.readFile(jsonCacheFile.getAbsolutePath());
        if (jsonString == null || jsonString.length() <= 10) {
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            JSONArray forecast = jsonResponse.getJSONArray("hourly_forecast");
            List<ItemHourly> hourlyForecast = WeatherWidgetHourly.parseHourlyForecast(forecast);
            ItemHourly hourlyItem = null;
            // Items past index 4 match no case and are skipped, since the layout has exactly five
            // hourly slots.
            for (int i = 0; i < hourlyForecast.size(); i++) {
                hourlyItem = hourlyForecast.get(i);
                switch (i) {
                    case 0:
                        bindHourlyItem(remoteViews, hourlyItem, R.id.text_hourly_1, R.id.icon_hourly_1,
                                R.id.text_temp_hourly_1);
                        break;
                    case 1:
                        bindHourlyItem(remoteViews, hourlyItem, R.id.text_hourly_2, R.id.icon_hourly_2,
                                R.id.text_temp_hourly_2);
                        break;
                    case 2:
                        bindHourlyItem(remoteViews, hourlyItem, R.id.text_hourly_3, R.id.icon_hourly_3,
                                R.id.text_temp_hourly_3);
                        break;
                    case 3:
                        bindHourlyItem(remoteViews, hourlyItem, R.id.text_hourly_4, R.id.icon_hourly_4,
                                R.id.text_temp_hourly_4);
                        break;
                    case 4:
                        bindHourlyItem(remoteViews, hourlyItem, R.id.text_hourly_5, R.id.icon_hourly_5,
                                R.id.text_temp_hourly_5);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like bindHourlyForecast but reads the forecast object into up to five daily slots.
     * Missing, short or unparseable cache data leaves the slots untouched.
     */
    private void bindDailyForecast(RemoteViews remoteViews) {

        File jsonCacheFile = new File(service.getCacheDir(), "LoadWeatherInfoAsync.json");
        if (!jsonCacheFile.exists()) {
            return;
        }
        String jsonString = FileUtils.readFile(jsonCacheFile.getAbsolutePath());
        if (jsonString == null || jsonString.length() <= 10) {
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            JSONObject forecast = jsonResponse.getJSONObject("forecast");
            List<ItemDaily> dailyForecast = WeatherWidgetDaily.parseDailyForecast(forecast);
            ItemDaily item = null;
            for (int i = 0; i < dailyForecast.size(); i++) {
                item = dailyForecast.get(i);
                switch (i) {
                    case 0:
                        bindDailyItem(remoteViews, item, R.id.text_daily_1, R.id.icon_daily_1,
                                R.id.text_temp_daily_1);
                        break;
                    case 1:
                        bindDailyItem(remoteViews, item, R.id.text_daily_2, R.id.icon_daily_2,
                                R.id.text_temp_daily_2);
                        break;
                    case 2:
                        bindDailyItem(remoteViews, item, R.id.text_daily_3, R.id.icon_daily_3,
                                R.id.text_temp_daily_3);
                        break;
                    case 3:
                        bindDailyItem(remoteViews, item, R.id.text_daily_4, R.id.icon_daily_4,
                                R.id.text_temp_daily_4);
                        break;
                    case 4:
                        bindDailyItem(remoteViews, item, R.id.text_daily_5, R.id.icon_daily_5,
                                R.id.text_temp_daily_5);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the common header views. The background image comes from the icon name in the weather
     * URL, and the weather icon comes from a bitmap if one is set, or from a drawable named after
     * the URL.
     */
    private void bindNotifierViews(RemoteViews remoteViews, ItemNotifier notifier) {
        remoteViews.setTextViewText(R.id.tv_name_location, notifier.getNameLocation());
        remoteViews.setTextViewText(R.id.tv_weather_status, notifier.getWeatherStatus());
        // The leading space separates the temperature from the view before it in the layout.
        remoteViews.setTextViewText(R.id.tv_weather_temp, " " + notifier.getTemperature());
        String icon = WeatherUtils.getIconName(notifier.getWeatherUrl());
        remoteViews.setImageViewResource(R.id.iv_background, WeatherUtils.getBackgroundResource(icon));
        if (notifier.getWeatherIcon() != null) {
            remoteViews.setImageViewBitmap(R.id.iv_weather_icon, notifier.getWeatherIcon());
        } else {
            // The time view is set only on this path, that is, when there is no icon bitmap and
            // the URL is not empty.
            if (!notifier.getWeatherUrl().isEmpty()) {
                try {
                    icon = notifier.getWeatherUrl();
                    // Keeps the file name without its extension, so a URL ending in /clear.gif
                    // maps to the drawable ic_clear. If no drawable has that name, getIdentifier
                    // returns 0.
                    icon =
                            icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                    remoteViews.setImageViewResource(R.id.iv_weather_icon, service.getResources()
                            .getIdentifier("ic_" + icon, "drawable", service.getPackageName()));
                    remoteViews.setTextViewText(R.id.tv_time, notifier.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets one hourly slot: hour text, an icon drawable named "ic_" plus the icon URL's file name
     * without extension, and temperature. The icon is left unchanged when the URL is null or
     * empty.
     */
    private void bindHourlyItem(RemoteViews remoteViews, ItemHourly itemHourly, int tvHourID, int ivID, int tvTempID) {
        remoteViews.setTextViewText(tvHourID, itemHourly.getHourly());
        if (itemHourly.getWeatherIcon() != null && !itemHourly.getWeatherIcon().isEmpty()) {
            String icon = itemHourly.getWeatherIcon();
            icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
            remoteViews.setImageViewResource(ivID, service.getResources()
                    .getIdentifier("ic_" + icon, "drawable", service.getPackageName()));
        }
        remoteViews.setTextViewText(tvTempID, itemHourly.getTemp());
    }

    /**
     * Sets one daily slot the same way. The temperature shows as min then max, for example "12 |
     * 20".
     */
    private void bindDailyItem(RemoteViews remoteViews, ItemDaily itemDaily, int tvDateID, int ivID, int tvTempID) {
        remoteViews.setTextViewText(tvDateID, itemDaily.getDay());
        if (itemDaily.getWeatherIcon() != null && !itemDaily.getWeatherIcon().isEmpty()) {
            String icon = itemDaily.getWeatherIcon();
            icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
            remoteViews.setImageViewResource(ivID, service.getResources()
                    .getIdentifier("ic_" + icon, "drawable", service.getPackageName()));
        }
        remoteViews.setTextViewText(tvTempID, itemDaily.getTempMin() + " | " + itemDaily.getTempMax());
    }

    /**
     * Initialization must come first, because requestLocationUpdates uses locationManager without
     * checking it for null.
     */
    public void startLocationUpdates() {
        initLocationManager();
        requestLocationUpdates();
    }

    /**
     * Registers the network listener first, then the GPS listener. Each call catches its own
     * errors, so a missing permission or provider on one does not stop the other.
     */
    public void requestLocationUpdates() {
        AppLog.logInfo(LOG_TAG, "requestLocationUpdates");
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    LOCATION_INTERVAL_MS, MIN_DISTANCE_M, locationListeners[1]);
        } catch (SecurityException ex) {
            AppLog.logDebug(LOG_TAG, "fail to request location update, ignore, " + ex);
        } catch (IllegalArgumentException ex) {
            AppLog.logDebug(LOG_TAG, "network provider does not exist, " + ex.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS,
                    MIN_DISTANCE_M, locationListeners[0]);
        } catch (SecurityException ex) {
            AppLog.logDebug(LOG_TAG, "fail to request location update, ignore " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            AppLog.logDebug(LOG_TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    /**
     * Tries to remove every listener in locationListeners and logs any failure so the rest are
     * still removed. Nothing happens if the manager was never created.
     */
    private void removeLocationUpdates() {
        if (locationManager != null) {
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    locationManager.removeUpdates(locationListeners[i]);
                    AppLog.logDebug(LOG_TAG, "removeUpdates");
                } catch (Exception ex) {
                    AppLog.logDebug(LOG_TAG, "fail to remove location listners, ignore " + ex);
                }
            }
        }
    }

    public void stopLocationUpdates() {
        removeLocationUpdates();
    }

    /**
     * Uses the application context so the LocationManager is not tied to a shorter-lived context.
     * It is created only once, even if called again.
     */
    private void initLocationManager() {
        AppLog.logInfo(LOG_TAG, "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public void onServiceIntent(Intent intent) {

    }

}
