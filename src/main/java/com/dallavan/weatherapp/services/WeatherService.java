/*
 * Runs a long-lived Android service that keeps weather current for the app, its notification, the
 * lock screen and home-screen widgets. onCreate reads preferences, starts a background
 * HandlerThread whose looper backs a WeatherUpdateHandler, and registers screen, call-state and
 * minute-tick listeners; onStartCommand then routes each intent action either to that handler or
 * to receiver bookkeeping. The minute-tick receiver reloads weather once HALF_HOUR_MILLIS has
 * passed since the stored last update, and rebroadcasts widget updates on every tick. Bound
 * clients reach the service through LocalBinder, and its public methods all forward to the
 * handler, so they need onCreate to have run first.
 */
package com.dallavan.weatherapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.receivers.AlarmReceiver;
import com.dallavan.weatherapp.receivers.ScreenReceiver;
import com.dallavan.weatherapp.widgets.BaseWidget;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.dallavan.weatherapp.widgets.WeatherWidget4x2;
import com.dallavan.weatherapp.widgets.WeatherWidget4x3;
import com.dallavan.weatherapp.widgets.WeatherWidget4x4;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg1;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg2;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.HashMap;
import java.util.List;

public class WeatherService extends Service {
    /**
     * onStartCommand switches on these action strings; an intent with any other action, or with
     * none, does nothing but still returns START_STICKY.
     */
    public static final String ACTION_MAIN_APP = "com.service.weather.ACTION_WEATHER_MAIN_APP";
    public static final String ACTION_NOTIFICATION = "com.service.weather.ACTION_WEATHER_NOTIFICATION";
    public static final String ACTION_LOCK_SCREEN = "com.service.weather.ACTION_WEATHER_LOCK_SCREEN";
    public static final String ACTION_WIDGET = "com.service.weather.ACTION_WEATHER_WIDGET";
    public static final String ACTION_REQUEST_LOC_UPDATE = "com.location.ACTION_REQUEST_LOC_UPDATE";
    public static final String ACTION_REQUEST_LOC_REMOVE = "com.location.ACTION_REQUEST_LOC_REMOVE";
    public static final String ACTION_REGISTER_TIME_TICK = "ACTION_REGISTER_TIME_TICK_RECEIVER";
    public static final String ACTION_UNREGISTER_TIME_TICK = "ACTION_UNREGISTER_TIME_TICK_RECEIVER";
    public static final String ACTION_NOTIFY_WARNING = "ACTION_NOTIFY_WARNING";
    public static final String ACTION_START_NOTIFICATION = "ACTION_START_NOTIFICATION";
    public static final String ACTION_STOP_NOTIFICATION = "ACTION_STOP_NOTIFICATION";
    private AppPreferences prefs;

    /**
     * A single-method callback for a changed location. The registry stores these by key, and
     * WeatherUpdateCallback extends the interface with hooks for each loaded result.
     */
    public interface LocationListener2 {
        void onLocationChanged(ItemWeatherLocation location);
    }

    /**
     * Every loaded-result hook receives an int index along with its data, so one callback can tell
     * results apart; onTabSelected reports a tab index instead.
     */
    public interface WeatherUpdateCallback extends LocationListener2 {
        void onSunTimesLoaded(HashMap<String, String> sunTimes, int index);

        void onHourlyListLoaded(List<HashMap<String, String>> hourlyList, int index);

        void onWeatherLoaded(HashMap<String, String> weather, int index);

        void onDailyListLoaded(List<HashMap<String, String>> dailyList, int index);

        void onTodayForecastLoaded(HashMap<String, String> forecastToday, int index);

        void onTabSelected(int tabIndex);
    }

    /**
     * One binder per service instance, returned from every onBind call.
     */
    private final IBinder binder = new LocalBinder();

    private WeatherUpdateHandler handler;
    private HandlerThread handlerThread;
    private LocationListener2 locationListener = null;
    // screen off/on listener
    private ScreenReceiver screenReceiver = null;
    //phone call listener
    private PhoneCallListener phoneStateListener = null;
    /**
     * This is null whenever no tick receiver is registered. The register and unregister methods
     * both test it, so repeated calls neither register twice nor unregister twice.
     */
    private BroadcastReceiver timeTickReceiver;
    /**
     * PhoneCallListener sets this while the phone is ringing or off-hook. While it is set,
     * handleLockScreenAction does not open the lock screen.
     */
    private boolean inCall = false;
    /**
     * This is public and static and is not written in this class. PhoneCallListener reads it when
     * a call ends to decide whether to reopen the lock screen.
     */
    public static boolean lockScreenEnabled = false;

    public WeatherService() {

    }

    /**
     * Binder handed to clients bound to this service.
     */
    public class LocalBinder extends Binder {
        public WeatherService getService() {
            // Return this instance so clients can call public methods
            return WeatherService.this;
        }
    }

    /**
     * Notify active tab changed
     */
    public void notifyTabChanged(int tabIndex) {
        // Like the other public methods, this depends on the handler that onCreate builds. A call
        // made before onCreate would find it null.
        handler.loadWeatherForTab(tabIndex);
    }

    public void refreshWeather() {
        // A refresh goes through a new location request rather than reloading for the current
        // location.
        handler.requestLocationUpdates();
    }

    /**
     * Show weather
     */
    public void showLocationWeather(ItemWeatherLocation location, int tabIndex) {
        // Passes both the location and the tab index on to loadWeatherData.
        handler.loadWeatherData(location, tabIndex);
    }

    /**
     * Show weather silently.
     */
    public void showLocationWeatherSilently(ItemWeatherLocation location, int tabIndex) {
        // Unlike showLocationWeather, this calls fetchWeather directly with false as its first
        // argument, instead of calling loadWeatherData.
        handler.fetchWeather(false, location, tabIndex);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The preferences must be initialised before getInstance is used, so this step comes first
        // in onCreate.
        AppPreferences.init(this, true);
        prefs = AppPreferences.getInstance();
        boolean showNotification = prefs.getBoolean("ENABLE_WEATHER_NOTIFICATION", true);

        // Minute ticks are only started here when something displays weather: either the
        // notification setting is on (it defaults to true when unset), or at least one widget is
        // placed.
        if (showNotification || hasWidgets()) {
            registerTimeTickReceiver();
        }

        // apply the saved display options
        String[] options = {"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};
        // Each display option defaults to true when it has not been stored, and it is applied
        // through WeatherUtils before any weather is loaded.
        for (String option : options) {
            WeatherUtils.applyOption(option, prefs.getBoolean(option, true));
        }

        // Weather work runs on this looper, not the main thread. onDestroy quits the thread.
        handlerThread = new HandlerThread("WeatherServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper below, which waits until the looper is
        // ready.
        handlerThread.start();
        // Initialize the handler
        Looper looper = handlerThread.getLooper();
        // From here on every handler call posts work to the background looper, and
        // locationListener is handed in as it stands at this point.
        handler = new WeatherUpdateHandler(looper, this, locationListener);

        phoneStateListener = new PhoneCallListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        // The call-state subscription keeps inCall up to date. onDestroy passes this same listener
        // with LISTEN_NONE to stop it.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        registerScreenReceiver();

        if (prefs.getBoolean("enable_warning_notification", true)) {
            // The warning alarm is on by default, and a missing time-of-day preference falls back
            // to the value 7.
            AlarmReceiver.setAlarm(getApplicationContext(), prefs.getInt("warning_time_of_day", 7));
        }
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // These two screen actions are registered from code. onDestroy undoes the registration
        // through unregisterScreenReceiver.
        registerReceiver(screenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // After a sticky restart the intent can be null. A null intent or a missing action skips
        // every case.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_MAIN_APP:
                    handler.onServiceIntent(intent);
                    break;

                case ACTION_NOTIFICATION:
                    break;

                case ACTION_LOCK_SCREEN:
                    handleLockScreenAction(intent);
                    break;

                case ACTION_REQUEST_LOC_UPDATE:
                    handler.requestLocationUpdates();
                    break;

                case ACTION_REQUEST_LOC_REMOVE:
                    break;

                case ACTION_WIDGET:
                    handleWidgetAction(intent);
                    // registerTimeTickReceiver does nothing if a receiver is already held, so
                    // repeated widget intents still register only one.
                    registerTimeTickReceiver();
                    break;

                case ACTION_REGISTER_TIME_TICK:
                    // startForegroundNotification only does anything on API 26 and later, and only
                    // when the weather notification setting is off.
                    startForegroundNotification();
                    registerTimeTickReceiver();
                    break;

                case ACTION_UNREGISTER_TIME_TICK:
                    startForegroundNotification();
                    // The tick receiver is dropped only when neither the notification nor any
                    // widget still needs the ticks.
                    if (!prefs.getBoolean("ENABLE_WEATHER_NOTIFICATION", true) && !hasWidgets()) {
                        unregisterTimeTickReceiver();
                    }
                    break;

                case ACTION_NOTIFY_WARNING:
                    // Records when the warning ran and reloads weather, then stamps
                    // last_time_update. Because of that stamp, the next minute ticks skip a second
                    // reload within the half hour.
                    prefs.putLong("time_notify_warning", System.currentTimeMillis());
                    handler.reloadWeather();
                    prefs.putLong("last_time_update", System.currentTimeMillis());
                    break;

                case ACTION_START_NOTIFICATION:
                    handler.showForegroundNotification();
                    registerTimeTickReceiver();
                    break;

                case ACTION_STOP_NOTIFICATION:
                    // Placed widgets still need the minute ticks after the notification is
                    // stopped, so the receiver stays registered in that case.
                    if (!hasWidgets()) {
                        unregisterTimeTickReceiver();
                    }
                    handler.hideForegroundNotification();
                    break;

                default:
                    break;

            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated service receives a null intent.
        return START_STICKY;
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !prefs.getBoolean("ENABLE_WEATHER_NOTIFICATION", true)) {
            String channelId = "weather_channel";
            // The channel is created on every call; creating a channel whose id already exists
            // does not add a second one.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.update_weather))
                    .setOnlyAlertOnce(true)
                    .build();

            // Enters the foreground state with a low-importance notification, which is then
            // removed about two seconds later.
            startForeground(WeatherConstants.ONGOING_NOTIFICATION_ID, notification);

            // new Handler() binds to the calling thread's looper, which is the main thread for
            // onStartCommand. stopForeground(true) therefore runs there after 2000 ms and also
            // removes the notification.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 2000L);
        }
    }

    private void registerTimeTickReceiver() {
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long currentTime = System.currentTimeMillis();
                    long lastTimeUpdate = prefs.getLong("last_time_update", 0L);

                    // The threshold is 30 minutes. With no
                    // stored time the default 0 makes the first tick reload at once.
                    if (currentTime - lastTimeUpdate >= WeatherConstants.HALF_HOUR_MILLIS) {
                        // Example: with last_time_update at 1,000,000 and a tick at 1,000,000 +
                        // HALF_HOUR_MILLIS, the difference equals the threshold, so weather
                        // reloads and the new time is stored; a tick one millisecond earlier would
                        // only refresh the widgets.
                        handler.reloadWeather();
                        prefs.putLong("last_time_update", System.currentTimeMillis());
                    }

                    // refresh the widgets on every tick
                    refreshAllWidgets();
                }
            };

            // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered
            // in code, which is why it is registered here and not in the manifest.
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    private void unregisterTimeTickReceiver() {
        // Exceptions from unregisterReceiver are caught and printed, so onDestroy and the other
        // callers carry on.
        try {
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
                // Clearing the field lets a later register call create a new receiver.
                timeTickReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasWidgets() {
        // Get all ids
        Context context = getApplicationContext();
        // Queries all eight widget providers and returns true if any of them has at least one
        // placed instance. An empty id array counts as none placed.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget4x1 = new ComponentName(context, WeatherWidget4x1.class);
        int[] allWidgetIds4x1 = appWidgetManager.getAppWidgetIds(thisWidget4x1);

        ComponentName thisWidget4x2 = new ComponentName(context, WeatherWidget4x2.class);
        int[] allWidgetIds4x2 = appWidgetManager.getAppWidgetIds(thisWidget4x2);

        ComponentName thisWidget4x4 = new ComponentName(context, WeatherWidget4x4.class);
        int[] allWidgetIds4x4 = appWidgetManager.getAppWidgetIds(thisWidget4x4);

        ComponentName thisWidgetBg2 = new ComponentName(context, WeatherWidgetBg2.class);
        int[] allWidgetIdsBg2 = appWidgetManager.getAppWidgetIds(thisWidgetBg2);

        ComponentName thisWidgetBg1 = new ComponentName(context, WeatherWidgetBg1.class);
        int[] allWidgetIdsBg1 = appWidgetManager.getAppWidgetIds(thisWidgetBg1);

        ComponentName thisWidgetDaily = new ComponentName(context, WeatherWidgetDaily.class);
        int[] allWidgetIdsDaily = appWidgetManager.getAppWidgetIds(thisWidgetDaily);

        ComponentName thisWidgetHourly = new ComponentName(context, WeatherWidgetHourly.class);
        int[] allWidgetIdsHourly = appWidgetManager.getAppWidgetIds(thisWidgetHourly);

        ComponentName thisWidget4x3 = new ComponentName(context, WeatherWidget4x3.class);
        int[] allWidgetIds4x3 = appWidgetManager.getAppWidgetIds(thisWidget4x3);

        return allWidgetIds4x1.length > 0 || allWidgetIds4x2.length > 0 || allWidgetIds4x4.length > 0 || allWidgetIdsBg2.length > 0
                || allWidgetIdsBg1.length > 0 || allWidgetIdsDaily.length > 0 || allWidgetIdsHourly.length > 0 || allWidgetIds4x3.length > 0;
    }

    private void handleWidgetAction(final Intent intent) {
        AppLog.logDebug("handleActionWidget=" + intent);
        // The intent is only logged; every widget action leads to the same reload.
        handler.reloadWeather();
    }

    /**
     * Handle an action sent for the lock screen
     */
    private void handleLockScreenAction(final Intent intent) {
        // A missing extra yields -1. Example: tab_index 0 requests location updates and notifies
        // the tab change, while 3 or -1 opens the lock screen unless a call is in progress.
        int tabIndex = intent.getIntExtra("tab_index", -1);
        if (tabIndex == 0) {
            handler.requestLocationUpdates();
            notifyTabChanged(tabIndex);
        } else if (!inCall) {
            AppLog.logDebug("show lock screen here");
            final Intent lockIntent = new Intent(WeatherService.this, WLockScreenActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings
            // an existing instance forward by clearing any activities above it.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(lockIntent);
        }

    }


    @Override
    public void onDestroy() {
        // Receivers and the call-state listener are released first. Then location updates stop and
        // the looper thread quits.
        unregisterTimeTickReceiver();
        unregisterScreenReceiver();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (handler != null) {
            handler.stopLocationUpdates();
            // quit discards any messages still queued, so pending weather work is dropped.
            handlerThread.quit();
        }

        super.onDestroy();
    }

    public void updateAllWidgets(boolean showLoading) {
        // All eight widget classes are updated with the same showLoading value. refreshAllWidgets
        // below covers only six of them, leaving out Daily and Hourly.
        this.updateWidgetClass(WeatherWidget4x1.class, R.layout.weather_widget_4x1, showLoading);
        this.updateWidgetClass(WeatherWidget4x3.class, R.layout.weather_widget_4x3, showLoading);
        this.updateWidgetClass(WeatherWidget4x2.class, R.layout.weather_widget_4x2, showLoading);
        this.updateWidgetClass(WeatherWidget4x4.class, R.layout.weather_widget_4x4, showLoading);
        this.updateWidgetClass(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2, showLoading);
        this.updateWidgetClass(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1, showLoading);
        this.updateWidgetClass(WeatherWidgetDaily.class, R.layout.weather_widget_daily, showLoading);
        this.updateWidgetClass(WeatherWidgetHourly.class, R.layout.weather_widget_hourly, showLoading);
    }

    private void updateWidgetClass(final Class<?> clazz, final int layout, final boolean showLoading) {
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, clazz);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Classes with no placed instance are skipped entirely, so no flag change, broadcast or
        // tick registration happens for them.
        if (allWidgetIds.length > 0) {
            // The static BaseWidget flags are set just before each broadcast. Across a run of
            // classes, the values set for the last class with widgets remain afterwards.
            BaseWidget.updating = showLoading;
            BaseWidget.refreshing = false;
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
            ComponentName componentName = new ComponentName(context, clazz);
            // An empty layout is pushed first. Then ACTION_APPWIDGET_UPDATE is broadcast with this
            // class's ids, so that class receives an update for exactly those widgets.
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
            Intent dataUpdate = new Intent(context, clazz);
            dataUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            dataUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            context.sendBroadcast(dataUpdate);

            // Any placed widget keeps the minute ticks registered.
            registerTimeTickReceiver();
        }
    }

    private void refreshAllWidgets() {
        this.refreshWidgetClass(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        this.refreshWidgetClass(WeatherWidget4x2.class, R.layout.weather_widget_4x2);
        this.refreshWidgetClass(WeatherWidget4x3.class, R.layout.weather_widget_4x3);
        this.refreshWidgetClass(WeatherWidget4x4.class, R.layout.weather_widget_4x4);
        this.refreshWidgetClass(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        this.refreshWidgetClass(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1);
        // This reset runs after all six classes, so refreshing is back to false once the tick's
        // broadcasts have been sent.
        BaseWidget.refreshing = false;
    }

    private void refreshWidgetClass(final Class<?> clazz, final int layout) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplicationContext(), clazz);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (allWidgetIds.length > 0) {
            BaseWidget.updating = false;
            // Opposite of updateWidgetClass: the flags mark a refresh rather than a loading
            // update.
            BaseWidget.refreshing = true;
            RemoteViews remoteViews = new RemoteViews(getPackageName(), layout);
            ComponentName componentName = new ComponentName(this, clazz);
            AppWidgetManager.getInstance(this).updateAppWidget(componentName, remoteViews);
            Intent dataUpdate = new Intent(this, clazz);
            dataUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            dataUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            sendBroadcast(dataUpdate);

            registerTimeTickReceiver();
        }
    }

    /**
     * Tracks call state in inCall and reopens the lock screen after a call ends.
     */
    private class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    Log.d("WeatherApp", "callstate CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    Log.d("WeatherApp", "callstate CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // The lock screen reopens only when a ringing or off-hook state came earlier
                    // and lockScreenEnabled is set. An IDLE report with no call before it does
                    // nothing.
                    if (inCall && lockScreenEnabled) {
                        Intent lockIntent = new Intent(getApplicationContext(), WLockScreenActivity.class);
                        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(lockIntent);
                    }

                    // Cleared after the check, so one finished call opens the lock screen only
                    // once.
                    inCall = false;
                    Log.d("WeatherApp", "callstate CALL_STATE_IDLE");
                    break;
                default:
                    break;
            }
        }
    }
}
