package com.dallavan.weatherapp.constants;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text, and the parsers of the IP-lookup and place-search answers.
 */
public class DateTimeUtils {

    private static final String DATE_PATTERN = "EEE, d MMM";

    // Short texts of condition codes 1..24 (index 0 unused).
    private static final String[] CONDITIONS = {"Unknown",
            "Clear", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Hazy", "Foggy", "Very Hot", "Very Cold",
            "Blowing Snow", "Chance of Showers", "Showers", "Chance of Rain", "Rain",
            "Chance of a Thunderstorm", "Thunderstorm", "Flurries", "Unknown", "Chance of Snow Showers",
            "Snow Showers", "Chance of Snow", "Snow", "Chance of Ice Pellets", "Ice Pellets", "Blizzard"};

    /**
     * IP-lookup answer -> {name, lat, lon}; null unless status is "success" with coordinates.
     * The name is null when the answer has no city.
     */
    public static String[] parseLocation(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject answer = new JSONObject(json);
            if (!"success".equalsIgnoreCase(answer.optString("status"))) {
                return null;
            }
            double lat = answer.getDouble("lat");
            double lon = answer.getDouble("lon");
            String city = answer.isNull("city") ? null : answer.optString("city", null);
            return new String[]{city, String.valueOf(lat), String.valueOf(lon)};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Place-search answer {"RESULTS":[{"name","lat","lon"}, ...]} -> places; entries that do not
     * parse are skipped. Never null.
     */
    public static ArrayList<ItemWeatherLocation> parseSuggestions(String json) {
        ArrayList<ItemWeatherLocation> result = new ArrayList<ItemWeatherLocation>();
        if (json == null) {
            return result;
        }
        try {
            JSONArray array = new JSONObject(json).optJSONArray("RESULTS");
            if (array == null) {
                return result;
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject item = array.getJSONObject(i);
                    result.add(new ItemWeatherLocation(item.getString("name"),
                            item.getDouble("lat"), item.getDouble("lon")));
                } catch (Exception e) {
                    AppLog.logDebug("skipped suggestion " + i + ": " + e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Device time as 24-hour "HH:mm". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    /** Device date for display, e.g. "Fri, 18 Dec". */
    public static String getCurrentDate() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date());
    }

    /**
     * Current {date, time "H:mm"} in the IANA zone tzId; an empty or unknown id uses the device
     * zone.
     */
    public static String[] splitDateTime(String tzId) {
        TimeZone zone = TimeZone.getDefault();
        if (tzId != null && tzId.trim().length() > 0) {
            TimeZone found = TimeZone.getTimeZone(tzId.trim());
            // getTimeZone answers GMT for ids it does not know.
            if (!"GMT".equals(found.getID()) || "GMT".equals(tzId.trim())) {
                zone = found;
            }
        }
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        dateFormat.setTimeZone(zone);
        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.US);
        timeFormat.setTimeZone(zone);
        return new String[]{dateFormat.format(now), timeFormat.format(now)};
    }

    /** Codes 14 and 15 are the thunderstorm codes. */
    public static boolean isThunderstorm(String fctcode) {
        int code = toCode(fctcode);
        return code == 14 || code == 15;
    }

    public static String getConditionText(String fctcode) {
        int code = toCode(fctcode);
        return (code > 0 && code < CONDITIONS.length) ? CONDITIONS[code] : CONDITIONS[0];
    }

    private static int toCode(String fctcode) {
        try {
            return Integer.parseInt(fctcode.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
