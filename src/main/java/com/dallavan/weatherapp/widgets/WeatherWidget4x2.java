/*
 * Draws the 4x2 widget for one appWidgetId. It builds a RemoteViews from weather_widget_4x2 and
 * sets the clock and a long-form date before the skipData check, so a time-only refresh updates
 * both. A full update then adds the saved city name in its own view, the temperature with unit,
 * the status text and the icon from WeatherUtils.getWeatherWidget(). It ends by binding the
 * open-app and reload click actions and pushing the views with updateAppWidget.
 */
package com.dallavan.weatherapp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherWidget4x2 extends BaseWidget {
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Read on every call, including time-only refreshes that return before using it.
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_4x2);

        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        // Full day and month names, for example "Monday, January 05" in an English locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());

        // The 12-hour branch relies on a space between time and marker; "11:30 AM" becomes "11:30"
        // and "AM", and a format without a space throws on timeParts[1].
        String currentTime = simpleTimeFormat.format(new Date());
        if (WeatherUtils.settings.use24Hour) {
            rv.setTextViewText(R.id.text_time, currentTime);
            // GONE hides the AM/PM view and frees its space when the clock shows 24-hour time.
            rv.setViewVisibility(R.id.text_am_pm, View.GONE);
        } else {
            String[] timeParts = currentTime.split(" ");
            rv.setTextViewText(R.id.text_time, timeParts[0]);
            rv.setTextViewText(R.id.text_am_pm, timeParts[1]);
            rv.setViewVisibility(R.id.text_am_pm, View.VISIBLE);
        }

        String dateString = simpleDateFormat.format(new Date());
        // Set before the skipData return, unlike the 4x1 layout, so the date changes at midnight
        // even on partial refreshes.
        rv.setTextViewText(R.id.text_date, dateString);

        if (skipData) {
            // The partial update merges only the time and date actions into the views already
            // shown. Location, weather and click handlers from the last full update are kept.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        String cityName = AppPreferences.getInstance().getString("current_city_name", "");
        // The city comes from the "current_city_name" preference, with an empty string when none
        // is saved.
        rv.setTextViewText(R.id.text_location, cityName);
        // For example, a temperature of "18" with celsius off is shown as "18°F".
        rv.setTextViewText(R.id.text_temperature, itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F"));
        rv.setTextViewText(R.id.text_weather, itemWeatherWidget.getWeatherStatus());
        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // The icon path is cut to its bare file name and prefixed, so "icons/01n.png"
                // resolves to the drawable "ic_01n". Exceptions from this block are caught and
                // printed so the update continues.
                icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                rv.setImageViewResource(R.id.icon_weather, context.getResources().getIdentifier(
                        "ic_" + icon, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Register an onClickListener
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.layout_widget, pendingIntentOpenApp);
        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction("com.service.weather.ACTION_WEATHER_WIDGET");
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this service intent and request
        // code, refreshing its contents on each update.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);

        // Replaces all of the widget's views with rv; anything not set above shows the layout's
        // defaults.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
