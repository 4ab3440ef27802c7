/*
 * Holds the app's shared constants: intent extra keys, broadcast action strings, request codes,
 * notification and channel ids, layout sizes, counts and millisecond durations. Interface fields
 * are implicitly public, static and final, so callers read them directly without an instance. They
 * also need no initialization order, apart from the map, which is created when the interface is
 * first used.
 */
package com.dallavan.weatherapp.constants;

import java.util.HashMap;

public interface WeatherConstants {

    //<editor-fold desc="DATA TYPE">
    int REQUEST_NETWORK_SETTINGS = 117;
    /**
     * Only the reference is final; the map itself stays mutable and is one shared instance, so any
     * entry put under an Integer key is seen by every reader.
     */
    HashMap<Integer, String> pageIconUrls = new HashMap<>();
    String LOCATION_PREFIX = "PREFIX_LOCATION";
    //</editor-fold>

    //<editor-fold desc="KEY & OPTION">
    String EXTRA_SHOW_PRO_DIALOG_KEY = "EXTRA_SHOW_PRO_DIALOG";
    String EXTRA_LOCATION_POSITION = "EXTRA_LOCATION_POS";
    String EXTRA_LIST_LOCATION = "EXTRA_LIST_LOC";
    String EXTRA_TAB_ITEM_LOCATION = "EXTRA_TAB_ITEM_WEATHER_LOCATION";
    String EXTRA_CURRENT_LOCATION_NAME = "EXTRA_NAME_CURRENT_LOCATION";
    String EXTRA_EDIT_LOCATION = "EXTRA_LIST_ITEM_EDIT_LOCATION";
    String EXTRA_LOCATION_EDITED = "EXTRA_ITEM_WEATHER_LOCATION_EDITED";
    String EXTRA_LOCK_SCREEN_OPTION = "EXTRA_OPTION_LOCK_SCREEN";
    String EXTRA_LAST_UPDATED_TIME = "EXTRA_LAST_UPDATED";
    String EXTRA_TEMPERATURE_OPTION = "EXTRA_OPTION_TEMPERATURE";
    String EXTRA_DISTANCE_OPTION = "EXTRA_OPTION_DISTANCE";
    String EXTRA_TIME_FORMAT_OPTION = "EXTRA_OPTION_TIME_FORMAT";
    String EXTRA_TAB_INDEX = "EXTRA_TAB_INDEX";
    String WEATHER_NOTIFICATION_ENABLED = "ENABLE_WEATHER_NOTIFICATION";
    String LAST_THUNDERSTORMS_HOUR_EXTRA = "EXTRA_LAST_THUNDERSTORMS_HOUR";
    /**
     * This matches Android's system connectivity-change broadcast action, so it must stay exactly
     * as written for a receiver filter to match.
     */
    String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    String LOCKSCREEN_SERVICE_ACTION = "ACTION_LOCKSCREEN_SERVICE";
    String RELOAD_NOTIFICATION_ACTION = "ACTION_RELOAD_NOTIFICATION";
    String NOTIFIER_REQUEST_CODE = "REQUEST_CODE_NOTIFIER";
    String THUNDERSTORMS_REQUEST_CODE = "REQUEST_CODE_NOTIFIER_THUNDERSTORMS";
    String EXTRA_APP_KILLED = "EXTRA_APP_KILLED";
    String EXTRA_WEATHERLY_ID_KEY = "EXTRA_WEATHERLY_ID";
    String EXTRA_ICON_URL = "EXTRA_WEATHER_ICON_URL";
    String EXTRA_WIDGET = "EXTRA_WIDGET";
    //</editor-fold>

    //<editor-fold desc="NUMBER">
    int REFERENCE_WIDTH = 414;
    int MAX_ITEMS_A = 50;
    int PADDING_16 = 16;
    int SIZE_50 = 50;
    int SIZE_20 = 20;
    int SIZE_30 = 30;
    int SIZE_32 = 32;
    int DEFAULT_HIGH_TEMP = 35;
    int FORECAST_HOURS = 24;
    int DAYS_IN_WEEK = 7;
    int COUNT_12 = 12;
    int COUNT_8 = 8;
    int COUNT_4 = 4;
    int HOURLY_WINDOW_HOURS = 24;
    int MIN_TEMP_OFFSET = -20;
    int DAY_HOURS = 24;
    int ZERO_VALUE = 0;
    int NO_VALUE = -1;
    int REQUEST_EDIT_LOCATION = 258;
    int WARNING_NOTIFICATION_ID = 1223;
    int ONGOING_NOTIFICATION_ID = 1234;
    int HOURLY_DETAILS_ID = 1993;
    int DAILY_DETAILS_ID = 1994;
    int REQUEST_LOCATION_SETTINGS = 116;
    /**
     * Computed in int: 60 * 1000 = 60000.
     */
    int ONE_MINUTE_MILLIS = 60 * 1000;
    //</editor-fold>

    //<editor-fold desc="TIME">
    long HALF_MINUTE_MILLIS = 1000 * 30;
    /**
     * The leading 1000L makes the whole product long: 1000 * 60 * 30 = 1,800,000 ms, i.e. thirty
     * minutes.
     */
    long HALF_HOUR_MILLIS = 1000L * 60 * 30;
    long DELAY_SHORT_MILLIS = 800;
    //</editor-fold>

    //<editor-fold desc="NOTIFICATION VALUE">
    String WEATHER_CHANNEL_ID = "weather_channel";
    String WARNING_CHANNEL_ID = "weather_warning_channel";
    //</editor-fold>
}
