package com.dallavan.weatherapp.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemHourly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget with the current place, temperature and icon and five hourly forecast slots read from
 * tab 0's cached response.
 */
public class WeatherWidgetHourly extends BaseWidget {

    private static final int[] TEXT_IDS = {R.id.text_hourly_1, R.id.text_hourly_2, R.id.text_hourly_3,
            R.id.text_hourly_4, R.id.text_hourly_5};
    private static final int[] ICON_IDS = {R.id.icon_hourly_1, R.id.icon_hourly_2, R.id.icon_hourly_3,
            R.id.icon_hourly_4, R.id.icon_hourly_5};
    private static final int[] TEMP_IDS = {R.id.text_temp_hourly_1, R.id.text_temp_hourly_2,
            R.id.text_temp_hourly_3, R.id.text_temp_hourly_4, R.id.text_temp_hourly_5};

    /**
     * The layout has no clock, so skipData has nothing to keep and the whole widget is drawn.
     */
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_hourly);
        bindCurrentWeather(context, rv);

        JSONObject cached = readCachedWeather(context);
        if (cached != null) {
            try {
                List<ItemHourly> hourlyList = parseHourlyForecast(cached.getJSONArray("hourly_forecast"));
                for (int i = 0; i < hourlyList.size() && i < TEXT_IDS.length; i++) {
                    WeatherWidget4x4.bindHourlyItem(context, rv, hourlyList.get(i), TEXT_IDS[i], ICON_IDS[i], TEMP_IDS[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        bindClickHandlers(context, rv);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * One item per entry of "hourly_forecast": time from FCTTIME hour and min ("14:00", or
     * formatTime's 12-hour text when use24Hour is off), the icon URL, and the temperature in the
     * chosen unit with a degree sign, e.g. "23°".
     */
    public static List<ItemHourly> parseHourlyForecast(JSONArray hourlyForecast) throws JSONException {
        List<ItemHourly> items = new ArrayList<>();
        for (int i = 0; i < hourlyForecast.length(); i++) {
            JSONObject hour = hourlyForecast.getJSONObject(i);
            JSONObject fctTime = hour.getJSONObject("FCTTIME");
            String time = fctTime.getString("hour") + ":" + fctTime.getString("min");
            JSONObject temp = hour.getJSONObject("temp");
            String value = WeatherUtils.settings.celsius ? temp.getString("metric") : temp.getString("english");
            items.add(new ItemHourly(WeatherUtils.settings.use24Hour ? time : WeatherUtils.formatTime(time),
                    hour.getString("icon_url"), value + "\u00b0"));
        }
        return items;
    }
}
