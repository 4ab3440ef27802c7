/*
 * Draws the 4x4 widget for one appWidgetId: a clock and date, the current conditions from
 * WeatherUtils.getWeatherWidget(), and rows of five hourly and five daily forecasts. The forecast
 * rows come from a JSON cache file in the app's cache directory. That file is parsed by
 * WeatherWidgetHourly.parseHourlyForecast and WeatherWidgetDaily.parseDailyForecast, and each
 * entry is written into its slot by bindHourlyItem or bindDailyItem. Time-only refreshes stop
 * after the clock and date, using a partial update so the forecast rows drawn earlier stay on
 * screen.
 */
package com.dallavan.weatherapp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemDaily;
import com.dallavan.weatherapp.models.ItemHourly;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWidget4x4 extends BaseWidget {
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_4x4);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        // Abbreviated names with the year, for example "Mon, Jan 05, 2024" in English.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault());

        String currentTime = simpleTimeFormat.format(new Date());
        if (WeatherUtils.settings.use24Hour) {
            rv.setTextViewText(R.id.text_time, currentTime);
            // Hides the AM/PM view in 24-hour mode so the time takes its space.
            rv.setViewVisibility(R.id.text_am_pm, View.GONE);

        } else {
            // 12-hour formats must put a space before the marker, since timeParts[1] is read
            // without a length check.
            String[] timeParts = currentTime.split(" ");
            rv.setTextViewText(R.id.text_time, timeParts[0]);
            rv.setTextViewText(R.id.text_am_pm, timeParts[1]);
            rv.setViewVisibility(R.id.text_am_pm, View.VISIBLE);
        }

        String dateString = simpleDateFormat.format(new Date());
        // Written before the skipData return, so partial refreshes also advance the date.
        rv.setTextViewText(R.id.text_date, dateString);

        if (skipData) {
            // partiallyUpdateAppWidget merges just the time and date into the current views. The
            // forecast rows and click handlers from the last full update survive because no cache
            // read happens on this path.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        // Fetched only after the skipData check, so time-only refreshes never read the weather
        // item.
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();
        rv.setTextViewText(R.id.text_location, itemWeatherWidget.getName());
        rv.setTextViewText(R.id.text_temperature, itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F"));
        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // For example, "icons/04d.png" is reduced to "04d" and looked up as the drawable
                // "ic_04d". Exceptions from this block are caught and printed so the forecast
                // section still runs.
                icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                rv.setImageViewResource(R.id.icon_weather, context.getResources().getIdentifier(
                        "ic_" + icon, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rv.setTextViewText(R.id.text_weather, itemWeatherWidget.getWeatherStatus());
        rv.setTextViewText(R.id.text_wind_speed, itemWeatherWidget.getWind());

        // Reads the weather JSON cached in getCacheDir(). When the file is missing, the forecast
        // slots keep the layout's default content because rv is a fresh RemoteViews.
        File file = new File(context.getCacheDir(), "LoadWeatherInfoAsync.json");
        if (file.exists()) {
            String jsonStr = FileUtils.readFile(file.getAbsolutePath());
            // Null or very short content, 10 characters or fewer, is skipped without attempting to
            // parse it.
            if (jsonStr != null && jsonStr.length() > 10) {
                try {
                    // Hourly and daily parsing share one try. A missing "hourly_forecast" array
                    // throws JSONException before the daily rows are reached, so both sections
                    // keep their defaults.
                    JSONObject cachedWeather = new JSONObject(jsonStr);

                    //Update hourly forecast
                    List<ItemHourly> hourlyList = WeatherWidgetHourly.parseHourlyForecast(cachedWeather.getJSONArray("hourly_forecast"));
                    // Only indexes 0 to 4 match a case, so entries past the fifth are ignored.
                    // With fewer than five entries, the remaining slots keep the layout's
                    // defaults.
                    for (int i = 0; i < hourlyList.size(); i++) {
                        ItemHourly itemHourly = hourlyList.get(i);
                        switch (i) {
                            case 0:
                                bindHourlyItem(context, rv, itemHourly, R.id.text_hourly_1, R.id.icon_hourly_1, R.id.text_temp_hourly_1);
                                break;
                            case 1:
                                bindHourlyItem(context, rv, itemHourly, R.id.text_hourly_2, R.id.icon_hourly_2, R.id.text_temp_hourly_2);
                                break;
                            case 2:
                                bindHourlyItem(context, rv, itemHourly, R.id.text_hourly_3, R.id.icon_hourly_3, R.id.text_temp_hourly_3);
                                break;
                            case 3:
                                bindHourlyItem(context, rv, itemHourly, R.id.text_hourly_4, R.id.icon_hourly_4, R.id.text_temp_hourly_4);
                                break;
                            case 4:
                                bindHourlyItem(context, rv, itemHourly, R.id.text_hourly_5, R.id.icon_hourly_5, R.id.text_temp_hourly_5);
                                break;
                        }
                    }

                    //Update daily forecast
                    List<ItemDaily> dailyList = WeatherWidgetDaily.parseDailyForecast(cachedWeather.getJSONObject("forecast"));
                    // Same slot mapping as the hourly loop: list position i fills row i + 1, and
                    // entries past the fifth have no view.
                    for (int i = 0; i < dailyList.size(); i++) {
                        ItemDaily itemDaily = dailyList.get(i);
                        switch (i) {
                            case 0:
                                bindDailyItem(context, rv, itemDaily, R.id.text_daily_1, R.id.icon_daily_1, R.id.text_temp_daily_1);
                                break;
                            case 1:
                                bindDailyItem(context, rv, itemDaily, R.id.text_daily_2, R.id.icon_daily_2, R.id.text_temp_daily_2);
                                break;
                            case 2:
                                bindDailyItem(context, rv, itemDaily, R.id.text_daily_3, R.id.icon_daily_3, R.id.text_temp_daily_3);
                                break;
                            case 3:
                                bindDailyItem(context, rv, itemDaily, R.id.text_daily_4, R.id.icon_daily_4, R.id.text_temp_daily_4);
                                break;
                            case 4:
                                bindDailyItem(context, rv, itemDaily, R.id.text_daily_5, R.id.icon_daily_5, R.id.text_temp_daily_5);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error is printed and the update goes on, so the click handlers below
                    // are still attached.
                    e.printStackTrace();
                }
            }
        }

        Intent intentOpenApp = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.layout_widget, pendingIntentOpenApp);
        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction("com.service.weather.ACTION_WEATHER_WIDGET");
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent for this service intent and request
        // code, updating it in place.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);

        // Full replacement of the widget's views; any view not set during this call shows the
        // layout's default.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Fills one hourly slot: the hour label, the icon resolved through an "ic_" drawable name, and
     * the temperature. A null or empty icon leaves the slot's image untouched. Unlike the main
     * icon, this lookup has no try block of its own, and its caller catches only JSONException.
     */
    static void bindHourlyItem(Context context, RemoteViews rv, ItemHourly item, int idText, int idIcon, int idTemp) {
        rv.setTextViewText(idText, item.getHourly());
        if (item.getWeatherIcon() != null && !item.getWeatherIcon().isEmpty()) {
            String icon = item.getWeatherIcon();
            // "icons/10n.png" becomes "10n", giving the drawable name "ic_10n".
            icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
            rv.setImageViewResource(idIcon, context.getResources().getIdentifier(
                    "ic_" + icon, "drawable", context.getPackageName()));
        }
        rv.setTextViewText(idTemp, item.getTemp());
    }

    /**
     * Fills one daily slot the same way as bindHourlyItem, with the day label in place of the hour
     * and both temperature bounds in the temperature view.
     */
    static void bindDailyItem(Context context, RemoteViews rv, ItemDaily item, int idText, int idIcon, int idTemp) {
        rv.setTextViewText(idText, item.getDay());
        if (item.getWeatherIcon() != null && !item.getWeatherIcon().isEmpty()) {
            String icon = item.getWeatherIcon();
            icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
            rv.setImageViewResource(idIcon, context.getResources().getIdentifier(
                    "ic_" + icon, "drawable", context.getPackageName()));
        }
        // Minimum first, then maximum, for example "18 | 27".
        rv.setTextViewText(idTemp, item.getTempMin() + " | " + item.getTempMax());
    }
}
