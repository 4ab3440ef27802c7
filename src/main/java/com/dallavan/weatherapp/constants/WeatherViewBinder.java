/*
 * Turns the loader's string maps into display text for the weather page. bindCurrentViews walks a
 * key-to-view map and asks textFor for each view's text; textFor picks the data key by the
 * Celsius, mph and 24-hour flags in WeatherUtils.settings and appends units through withUnit and
 * clock. toHourlyItems and toDailyItems turn lists of maps into row models in the same way. The
 * flags are read on every call, so a changed setting shows up at the next bind, and a view whose
 * value is missing keeps its old text.
 */
package com.dallavan.weatherapp.constants;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the weather page views from the loader maps, by view key and the unit flags.
 */
public class WeatherViewBinder {

    /**
     * Appended directly to temperatures, with no C or F letter after it, e.g. "21" gives "21°".
     */
    private static final String DEGREE = "\u00b0";

    /**
     * Pairs keys[i] with views[i]; callers put the result into their own map.
     */
    public static Map<String, TextView> mapViews(HashMap<String, TextView> into, String[] keys, TextView[] views) {
        // A fresh map is built and returned on every call; null arrays give an empty map.
        HashMap<String, TextView> result = new HashMap<String, TextView>();
        if (keys == null || views == null) {
            return result;
        }
        // Extra entries of the longer array are dropped: three keys and two views give two
        // entries, and keys[2] stays unmapped. A key repeated at a later index overwrites the
        // earlier view.
        int count = Math.min(keys.length, views.length);
        for (int i = 0; i < count; i++) {
            result.put(keys[i], views[i]);
        }
        return result;
    }

    /**
     * Sets each view's text from data by its key. A key whose data is absent leaves the view as
     * it is.
     */
    public static void bindCurrentViews(HashMap<String, TextView> views, HashMap<String, String> data) {
        if (views == null || data == null) {
            return;
        }
        // Only keys that have a view are shown; data keys with no view are ignored.
        for (Map.Entry<String, TextView> entry : views.entrySet()) {
            TextView view = entry.getValue();
            if (view == null) {
                continue;
            }
            String text = textFor(entry.getKey(), data);
            // A null text leaves the view unchanged, so a missing field keeps whatever the view
            // showed last rather than clearing it.
            if (text != null) {
                view.setText(text);
            }
        }
    }

    /**
     * Returns null for an unknown key or missing data, and bindCurrentViews then skips the view.
     */
    private static String textFor(String key, HashMap<String, String> data) {
        boolean celsius = WeatherUtils.settings.celsius;
        // The mph flag also picks imperial units for precipitation and pressure (in against mm or
        // mb), not only for wind.
        boolean mph = WeatherUtils.settings.windInMph;
        if ("tv_temp".equals(key)) {
            // The unit is shown by tv_unit_temp.
            return data.get(celsius ? "temp_c" : "temp_f");
        } else if ("tv_wind".equals(key)) {
            String speed = mph ? data.get("wind_mph") : data.get("wind_kph");
            if (speed == null) {
                return null;
            }
            String dir = data.get("wind_dir");
            // With "NW" and "12" under mph this gives "NW | 12 mph"; with no direction it gives
            // "12 mph".
            return (dir != null ? dir + " | " : "") + speed + (mph ? " mph" : " kph");
        } else if ("tv_weather_status".equals(key)) {
            return data.get("weather");
        } else if ("tv_humidity".equals(key)) {
            String humidity = data.get("relative_humidity");
            if (humidity == null) {
                return null;
            }
            // "65" becomes "65%", while "65%" is kept as it is, so the sign is never doubled.
            return humidity.endsWith("%") ? humidity : humidity + "%";
        } else if ("tv_precip".equals(key)) {
            return withUnit(mph ? data.get("precip_today_in") : data.get("precip_today_metric"), mph ? " in" : " mm");
        } else if ("tv_wind_chill".equals(key)) {
            return withUnit(data.get(celsius ? "windchill_c" : "windchill_f"), DEGREE);
        } else if ("tv_dew_point".equals(key)) {
            return withUnit(data.get(celsius ? "dewpoint_c" : "dewpoint_f"), DEGREE);
        } else if ("tv_pressure".equals(key)) {
            return withUnit(mph ? data.get("pressure_in") : data.get("pressure_mb"), mph ? " in" : " mb");
        } else if ("tv_sunrise".equals(key)) {
            return clock(data.get("sunrise_hour"), data.get("sunrise_minute"));
        } else if ("tv_sunset".equals(key)) {
            return clock(data.get("sunset_hour"), data.get("sunset_minute"));
        } else if ("tv_temp_max".equals(key)) {
            return withUnit(data.get(celsius ? "high_celsius" : "high_fahrenheit"), DEGREE);
        } else if ("tv_temp_min".equals(key)) {
            return withUnit(data.get(celsius ? "low_celsius" : "low_fahrenheit"), DEGREE);
        } else if ("tv_time".equals(key)) {
            if (!data.containsKey("tz_long")) {
                return null;
            }
            // Element 1 of the split is taken as the time and element 0 as the date, as in the
            // tv_date branch.
            String time = DateTimeUtils.splitDateTime(data.get("tz_long"))[1];
            if (!WeatherUtils.settings.use24Hour) {
                return WeatherUtils.formatTime(time);
            }
            // Same form as WeatherDetailFragment.updateDateTime: "14 : 05".
            String[] parts = time.split(":");
            // "14:05" gives "14 : 05"; any other number of parts, such as "14:05:30", is returned
            // unchanged.
            return parts.length == 2 ? parts[0] + " : " + parts[1] : time;
        } else if ("tv_date".equals(key)) {
            if (!data.containsKey("tz_long")) {
                return null;
            }
            return DateTimeUtils.splitDateTime(data.get("tz_long"))[0];
        }
        return null;
    }

    /**
     * Null passes through, so a missing field leaves its view untouched; "1013" with " mb" gives
     * "1013 mb".
     */
    private static String withUnit(String value, String unit) {
        return value == null ? null : value + unit;
    }

    /** "6" + "5" -> "6:05", in 12-hour form when the 24-hour flag is off. */
    private static String clock(String hour, String minute) {
        if (hour == null || minute == null) {
            return null;
        }
        // Only the minute is padded: "6" and " 5" give "6:05", "17" and "30" give "17:30", and an
        // empty minute gives "6:".
        String time = hour.trim() + ":" + (minute.trim().length() == 1 ? "0" + minute.trim() : minute.trim());
        return WeatherUtils.settings.use24Hour ? time : WeatherUtils.formatTime(time);
    }

    /**
     * Makes the "more" text an underlined link that runs listener.
     */
    public static void setMoreLink(Context context, TextView textView, View.OnClickListener listener) {
        if (textView == null) {
            return;
        }
        // OR keeps the paint flags the view already had and only adds the underline.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setClickable(true);
        textView.setOnClickListener(listener);
    }

    /** Hourly rows: time "hour:min" (12-hour when the flag is off), icon URL, temperature with "°". */
    public static List<ItemHourly> toHourlyItems(List<HashMap<String, String>> items) {
        List<ItemHourly> result = new ArrayList<ItemHourly>();
        if (items == null) {
            return result;
        }
        boolean celsius = WeatherUtils.settings.celsius;
        for (HashMap<String, String> item : items) {
            if (item == null) {
                continue;
            }
            // The hourly maps use "hour" and "min", not the sunrise and sunset keys.
            String time = clock(item.get("hour"), item.get("min"));
            String temp = item.get(celsius ? "temp_metric" : "temp_english");
            // A missing time becomes "" and a missing temperature "--"; the icon URL is passed
            // through and may be null.
            result.add(new ItemHourly(time != null ? time : "", item.get("icon_url"),
                    temp != null ? temp + DEGREE : "--"));
        }
        return result;
    }

    /** Daily rows: "Fri 18/12", icon URL, low and high with "°". */
    public static List<ItemDaily> toDailyItems(List<HashMap<String, String>> items) {
        List<ItemDaily> result = new ArrayList<ItemDaily>();
        if (items == null) {
            return result;
        }
        boolean celsius = WeatherUtils.settings.celsius;
        for (HashMap<String, String> item : items) {
            if (item == null) {
                continue;
            }
            String day = item.get("weekday_short");
            if (item.get("day") != null && item.get("month") != null) {
                // Weekday "Fri", day "18" and month "12" give "Fri 18/12"; with no weekday it
                // gives "18/12". If day or month is missing, only the weekday is kept, or "" when
                // that is missing too.
                day = (day != null ? day + " " : "") + item.get("day") + "/" + item.get("month");
            }
            String min = item.get(celsius ? "low_celsius" : "low_fahrenheit");
            String max = item.get(celsius ? "high_celsius" : "high_fahrenheit");
            // A missing low or high is shown as "--".
            result.add(new ItemDaily(day != null ? day : "", item.get("icon_url"),
                    min != null ? min + DEGREE : "--", max != null ? max + DEGREE : "--"));
        }
        return result;
    }
}
