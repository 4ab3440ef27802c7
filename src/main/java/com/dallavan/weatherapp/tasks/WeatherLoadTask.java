/*
 * Loads a weather JSON document for one location and tab from a per-tab file in the app cache
 * directory, the network, or both, and publishes its parts through WeatherLoadListener.
 * loadWeather runs on the worker thread and calls parseJson. parseJson splits the document into
 * current conditions, daily forecast, hourly forecast and sun times, and fires one callback per
 * section from that same thread. When a cache file exists and quiet is false, the cached copy is
 * parsed first and the download second, so each section callback can fire twice. onPostExecute
 * then may record the update time and calls onLocationUpdated on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.LanguageResolver;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLoadTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private String apiKey;
    private String languageCode;
    private ItemWeatherLocation location = null;
    private WeatherLoadListener listener = null;
    /**
     * Selects both the cache file and the preference key, and is passed back with every callback.
     */
    private int tabIndex = 0;
    /**
     * Only matters when a cache file exists: true uses the file with no network request, false
     * refreshes from the network after parsing it; it also gates storing the update time in
     * notifyLoaded.
     */
    private boolean quiet = true;
    /**
     * Holds the last string assigned in loadWeather; notifyLoaded checks it afterwards, so in the
     * refresh path it holds the download result rather than the cached one.
     */
    private String jsonData;

    public WeatherLoadTask(Context context, ItemWeatherLocation location, boolean quiet, int tabIndex) {
        this.context = context;
        this.location = location;
        this.apiKey = context.getResources().getString(R.string.api_key);
        this.languageCode = LanguageResolver.getLanguageCode(context);
        // Language codes AZ, HI and KA, in any letter case, are replaced with EN before going into
        // the request URL; for example "hi" becomes "EN", while "de" is kept.
        String unsupported[] = {"AZ", "HI", "KA"};

        for(String unsupportedLang: unsupported)
            if(unsupportedLang.equalsIgnoreCase(languageCode)) {
                languageCode = "EN";
                break;
            }

        this.tabIndex = tabIndex;
        this. quiet = quiet;
    }

    @Override
    protected Void doInBackground(String... params) {
        return loadWeather(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyLoaded(result);
    }

    public WeatherLoadTask setListener(WeatherLoadListener listener) {
        this.listener = listener;
        return this;
    }

    protected Void loadWeather(String... params) {

        File file;
        // Tab 0 uses LoadWeatherInfoAsync.json and any other tab its own file; for example tab 2
        // uses LoadWeatherInfoAsync_tab_2.json, so tabs never share cached data.
        if(tabIndex != 0)
            file = new File(context.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", tabIndex));
        else
            file = new File(context.getCacheDir(), "LoadWeatherInfoAsync.json");

        if(file.exists()) {
            AppLog.logDebug("use cached data: tabIndex: " + tabIndex);
            // load cached data
            jsonData = FileUtils.readFile(file.getAbsolutePath());
            // Strings of 10 characters or fewer are treated as unusable and not parsed, here and
            // in every other length check in this class; for example "{}" is skipped.
            if(jsonData != null && jsonData.length() > 10)
                parseJson(jsonData);


            // preload
            if(!quiet) {
                // The download replaces jsonData even when it fails, so a null or short result
                // leaves the cached parse as the last one delivered and stops notifyLoaded from
                // recording the time.
                jsonData = preloadData(file.getAbsolutePath());
                AppLog.logDebug("preloadData DONEEEEEEEEEEE ");
                if(jsonData != null && jsonData.length() > 10)
                    parseJson(jsonData);
            }

            return null;
        } else {
            AppLog.logDebug("dont use cached data, load directly: tabIndex: " + tabIndex);

            // load data direct
            final String url = context.getResources().getString(R.string.api_conditions_general,
                    apiKey, languageCode, "" + location.getLatitude(), "" + location.getLongtitude());

            // location must be non-null here and in preloadData, since its coordinates go into the
            // api_conditions_general request URL together with the key and language code.
            jsonData = NetworkUtils.fetchUrl(url);
            if(jsonData != null && jsonData.length() > 10) {

                // save data to file
                AppLog.logDebug("save data to file: " + FileUtils.writeFile(context, file.getAbsolutePath(), jsonData));
            } else
                // if loaded data is corrupted, try cached data
                if(file.exists())
                    jsonData = FileUtils.readFile(file.getAbsolutePath());

            // A null value here means neither the network nor the cache gave data, so only
            // onLocationUpdated will fire for this run.
            if (jsonData == null)
                return null;

            if (jsonData != null && jsonData.length() > 10){
                parseJson(jsonData);
            }

            return null;
        }
    }

    /**
     * Downloads the same URL as the direct path and overwrites the cache file at path only when
     * the response is longer than 10 characters; the raw response, even if null or short, is
     * returned for the caller to check.
     */
    private String preloadData(String path){
        // load data direct
        final String url = context.getResources().getString(R.string.api_conditions_general,
                apiKey, languageCode, "" + location.getLatitude(), "" + location.getLongtitude());

        String jsonData = NetworkUtils.fetchUrl(url);
        if(jsonData != null && jsonData.length() > 10)
            AppLog.logDebug("preloadData save data to file: " + FileUtils.writeFile(context, path, jsonData));

        return jsonData;
    }

    /**
     * Runs on the main thread after loading; the last-updated time is recorded only when fresh
     * data arrived, and is keyed per tab, e.g. EXTRA_LAST_UPDATED_1.
     */
    protected void notifyLoaded(Void result) {
        AppLog.logDebug("parseJsonData DONEEEEEEEEEEE " + tabIndex);
        if(!quiet && jsonData != null && jsonData.length() > 10)
            AppPreferences.getInstance().putLong("EXTRA_LAST_UPDATED_" + tabIndex, System.currentTimeMillis());

        if (listener != null) {
            listener.onLocationUpdated(location, tabIndex);
        }
    }

    /**
     * Sections are read in the order current_observation, forecast, hourly_forecast, sun_phase. A
     * missing section throws here and skips every section after it, while errors inside a section
     * are caught by that section's parser. The returned maps and lists are dropped, so data
     * reaches callers only through the listener.
     */
    private void parseJson(String json) {
        try {
            JSONObject mainObject;
            mainObject = new JSONObject(json);
            parseCurrentObservation(mainObject.getJSONObject("current_observation"));
            parseForecast(mainObject.getJSONObject("forecast"));
            parseHourly( mainObject.getJSONArray("hourly_forecast"));
            parseSunTimes (mainObject.getJSONObject("sun_phase"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps hour and minute as strings under sunrise_hour, sunrise_minute, sunset_hour and
     * sunset_minute; if any of them is missing, the listener is not called and an empty map is
     * returned.
     */
    private HashMap parseSunTimes(JSONObject response) {
        try {
            HashMap<String, String> info = new HashMap<String, String>();
            JSONObject sunrise = response.getJSONObject("sunrise");
            info.put("sunrise_hour", sunrise.getString("hour"));
            info.put("sunrise_minute", sunrise.getString("minute"));

            JSONObject sunset = response.getJSONObject("sunset");
            info.put("sunset_hour", sunset.getString("hour"));
            info.put("sunset_minute", sunset.getString("minute"));
            if (listener != null) {
                listener.onSunTimes(info, tabIndex);
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
            return new HashMap();
        }
    }

    private HashMap parseCurrentObservation(JSONObject response) {
        try {
            HashMap<String, String> info = new HashMap<String, String>();

            String cel = response.getString("temp_c");
            String fah = response.getString("temp_f");

            // The -999 value from WeatherUtils.parseTemperature is shown as "--"; any other value
            // is cast to int, which truncates toward zero, so a parsed 21.7 would become 21 and
            // -3.6 would become -3.
            int tempInC = (int) WeatherUtils.parseTemperature(cel);
            int tempInF = (int) WeatherUtils.parseTemperature(fah);

            String celDisplay = (tempInC == -999) ? "--" : (tempInC + "");
            String fahDisplay = (tempInF == -999) ? "--" : (tempInF + "");

            info.put("temp_c", celDisplay);
            info.put("temp_f", fahDisplay);

            // The remaining fields are copied as received; any one missing key throws
            // JSONException, so the whole map is discarded and onCurrentWeather is not called.
            info.put("wind_dir", response.getString("wind_dir"));
            info.put("wind_mph", response.getString("wind_mph"));
            info.put("wind_kph", response.getString("wind_kph"));

            info.put("weather", response.getString("weather"));
            info.put("relative_humidity", response.getString("relative_humidity"));

            info.put("precip_today_in", response.getString("precip_today_in"));

            info.put("precip_today_metric", response.getString("precip_today_metric"));

            info.put("windchill_f", response.getString("windchill_f"));
            info.put("windchill_c", response.getString("windchill_c"));

            info.put("dewpoint_f", response.getString("dewpoint_f"));
            info.put("dewpoint_c", response.getString("dewpoint_c"));

            info.put("pressure_in", response.getString("pressure_in"));
            info.put("pressure_mb", response.getString("pressure_mb"));

            info.put("icon_url", response.getString("icon_url"));
            if (listener != null) {
                listener.onCurrentWeather(info, tabIndex);
            }
            return info;

        } catch (JSONException e) {
            e.printStackTrace();
            return new HashMap();
        }
    }

    /**
     * Flattens each hourly entry into one map, renaming nested values, for example temp.metric to
     * temp_metric and wdir.dir to dir. A single malformed entry drops the whole list and skips
     * onHourlyForecast.
     */
    private ArrayList<HashMap<String, String>> parseHourly( JSONArray response) {
        ArrayList<HashMap<String, String>> infoList = null;
        try {
            HashMap<String, String> info;
            infoList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < response.length(); i++) {
                JSONObject prediction = response.getJSONObject(i);
                info = new HashMap<String, String>();
                JSONObject time = prediction.getJSONObject("FCTTIME");
                info.put("hour", time.getString("hour"));
                info.put("min", time.getString("min"));
                info.put("mday", time.getString("mday"));
                info.put("mon", time.getString("mon"));

                JSONObject temp = prediction.getJSONObject("temp");
                info.put("temp_metric", temp.getString("metric"));
                info.put("temp_english", temp.getString("english"));

                info.put("icon_url", prediction.getString("icon_url"));
                info.put("humidity", prediction.getString("humidity"));

                info.put("pop", prediction.getString("pop"));
                info.put("sky", prediction.getString("sky"));
                info.put("fctcode", prediction.getString("fctcode"));
                info.put("condition", prediction.getString("condition"));

                JSONObject windchill = prediction.getJSONObject("windchill");
                info.put("windchill_english", windchill.getString("english"));
                info.put("windchill_metric", windchill.getString("metric"));

                JSONObject dewpoint = prediction.getJSONObject("dewpoint");
                info.put("dewpoint_english", dewpoint.getString("english"));
                info.put("dewpoint_metric", dewpoint.getString("metric"));

                JSONObject mslp = prediction.getJSONObject("mslp");
                info.put("mslp_english", mslp.getString("english"));
                info.put("mslp_metric", mslp.getString("metric"));

                JSONObject wdir = prediction.getJSONObject("wdir");
                info.put("dir", wdir.getString("dir"));

                infoList.add(info);
            }

            if (listener != null) {
                listener.onHourlyForecast(infoList, tabIndex);
            }
            return infoList;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<HashMap<String, String>>();
        }
    }

    /**
     * Reads simpleforecast.forecastday into one map per day, in array order. Day 0 also gets
     * tz_long and is sent through onTodayForecast as soon as it is built, before the full list
     * goes to onForecast. A later malformed day therefore still leaves today delivered but no
     * list.
     */
    private ArrayList<HashMap<String, String>> parseForecast(JSONObject response) {
        try {
            JSONArray forecastDays = response.getJSONObject("simpleforecast").getJSONArray("forecastday");
            ArrayList<HashMap<String, String>> infoList = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> info = null;
            for (int i = 0; i < forecastDays.length(); i++) {
                JSONObject dayForecast = forecastDays.getJSONObject(i);
                info = new HashMap<String, String>();

                JSONObject date = dayForecast.getJSONObject("date");

                info.put("day", date.getString("day"));
                info.put("month", date.getString("month"));
                info.put("weekday_short", date.getString("weekday_short"));

                if (i == 0) {
                    info.put("tz_long", date.getString("tz_long"));
                }

                JSONObject high = dayForecast.getJSONObject("high");
                    String cel = high.getString("celsius");
                    String fah = high.getString("fahrenheit");

                    // When WeatherUtils.parseInteger returns -999 for the high Celsius value, both
                    // high values become "--"; the low values below are stored as received.
                    if (WeatherUtils.parseInteger(cel) == -999) {
                        cel = "--";
                        fah = "--";
                    }

                    info.put("high_celsius", cel);
                    info.put("high_fahrenheit", fah);
                

                JSONObject low = dayForecast.getJSONObject("low");
                
                info.put("low_celsius", low.getString("celsius"));
                info.put("low_fahrenheit", low.getString("fahrenheit"));

                info.put("icon_url", dayForecast.getString("icon_url"));
                info.put("avehumidity", dayForecast.getString("avehumidity"));
                JSONObject rainTag = dayForecast.getJSONObject("qpf_allday");

                info.put("qpf_in", rainTag.getString("in"));
                info.put("qpf_mm", rainTag.getString("mm"));

                JSONObject windTag = dayForecast.getJSONObject("avewind");
                info.put("wind_mph", windTag.getString("mph"));
                info.put("wind_kph", windTag.getString("kph"));
                info.put("wind", windTag.getString("dir"));

                info.put("conditions", dayForecast.getString("conditions"));
                infoList.add(info);

                if (i == 0 && listener != null) {
                    listener.onTodayForecast(info, tabIndex);
                }
            }

            if (listener != null) {
                listener.onForecast(infoList, tabIndex);
            }

            return infoList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<HashMap<String, String>>();
    }

    // Listener
    public interface WeatherLoadListener {
        /**
         * onCurrentWeather, onForecast, onSunTimes, onHourlyForecast and onTodayForecast are
         * called from the background thread inside parseJson, so implementations must not touch
         * views directly.
         */
        void onCurrentWeather(HashMap<String, String> weatherData, int tabIndex);

        void onForecast(List<HashMap<String, String>> weatherData, int tabIndex);

        /**
         * Called from onPostExecute on the main thread after every run, even when nothing was
         * loaded, once all section callbacks have returned.
         */
        void onLocationUpdated(ItemWeatherLocation location, int tabIndex);

        void onSunTimes(HashMap<String, String> sunTimes, int tabIndex);

        void onHourlyForecast(List<HashMap<String, String>> weatherData, int tabIndex);

        void onTodayForecast(HashMap<String, String> weatherData, int tabIndex);
    }
}
