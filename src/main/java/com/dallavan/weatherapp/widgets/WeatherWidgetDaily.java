package com.dallavan.weatherapp.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemDaily;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widget with the current place, temperature and icon and five daily forecast slots read from
 * tab 0's cached response.
 */
public class WeatherWidgetDaily extends BaseWidget {

    private static final int[] TEXT_IDS = {R.id.text_daily_1, R.id.text_daily_2, R.id.text_daily_3,
            R.id.text_daily_4, R.id.text_daily_5};
    private static final int[] ICON_IDS = {R.id.icon_daily_1, R.id.icon_daily_2, R.id.icon_daily_3,
            R.id.icon_daily_4, R.id.icon_daily_5};
    private static final int[] TEMP_IDS = {R.id.text_temp_daily_1, R.id.text_temp_daily_2,
            R.id.text_temp_daily_3, R.id.text_temp_daily_4, R.id.text_temp_daily_5};

    /**
     * The layout has no clock, so skipData has nothing to keep and the whole widget is drawn.
     */
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_daily);
        bindCurrentWeather(context, rv);

        JSONObject cached = readCachedWeather(context);
        if (cached != null) {
            try {
                List<ItemDaily> dailyList = parseDailyForecast(cached.getJSONObject("forecast"));
                for (int i = 0; i < dailyList.size() && i < TEXT_IDS.length; i++) {
                    WeatherWidget4x4.bindDailyItem(context, rv, dailyList.get(i), TEXT_IDS[i], ICON_IDS[i], TEMP_IDS[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        bindClickHandlers(context, rv);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * One item per forecast.simpleforecast.forecastday entry: weekday_short, the icon URL, and the
     * low and high in the chosen unit with degree signs (shown as "18° | 27°").
     */
    public static List<ItemDaily> parseDailyForecast(JSONObject forecast) throws JSONException {
        JSONArray days = forecast.getJSONObject("simpleforecast").getJSONArray("forecastday");
        String unit = WeatherUtils.settings.celsius ? "celsius" : "fahrenheit";
        List<ItemDaily> items = new ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            items.add(new ItemDaily(day.getJSONObject("date").getString("weekday_short"),
                    day.getString("icon_url"),
                    day.getJSONObject("low").getString(unit) + "\u00b0",
                    day.getJSONObject("high").getString(unit) + "\u00b0"));
        }
        return items;
    }
}
