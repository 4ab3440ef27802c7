/*
 * Draws the Bg1 widget for one appWidgetId from the weather_widget_bg_1 layout. Its background
 * image is chosen from the current weather icon, and it shows the clock and date. On a full update
 * it adds temperature joined with the saved city, the city alone, the status text, a min/max range
 * and the icon. The background and clock are set before the skipData check, so a partial refresh
 * also updates the background to match the latest icon.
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

public class WeatherWidgetBg1 extends BaseWidget {

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_bg_1);

        // The icon path goes through WeatherUtils.getIconName and then getBackgroundResource to
        // pick the background drawable. This runs outside any try, before the skipData check.
        rv.setImageViewResource(R.id.widget_background, WeatherUtils.getBackgroundResource(WeatherUtils.getIconName(itemWeatherWidget.getWeatherIcon())));

        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        // Full day and month names, for example "Monday, January 05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());

        String currentTime = simpleTimeFormat.format(new Date());
        if (WeatherUtils.settings.use24Hour) {
            rv.setTextViewText(R.id.text_time, currentTime);
            // GONE removes the AM/PM view in 24-hour mode so it leaves no gap.
            rv.setViewVisibility(R.id.text_am_pm, View.GONE);

        } else {
            // In 12-hour mode "7:45 AM" splits into "7:45" and "AM"; a time without a space throws
            // on timeParts[1].
            String[] timeParts = currentTime.split(" ");
            rv.setTextViewText(R.id.text_time, timeParts[0]);
            rv.setTextViewText(R.id.text_am_pm, timeParts[1]);
            rv.setViewVisibility(R.id.text_am_pm, View.VISIBLE);
        }

        String dateString = simpleDateFormat.format(new Date());

        // The date is set before the skipData return, so time-only refreshes also roll it over.
        rv.setTextViewText(R.id.text_date, dateString);

        if (skipData) {
            // The partial update merges the background, time and date into the current views,
            // keeping the weather text and click handlers from the last full update.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        String cityName = AppPreferences.getInstance().getString("current_city_name", "");
        // Temperature, unit and city in one string, for example "21°C - London". With no saved
        // city it ends in " - ".
        String temperatureAndCity = itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F") + " - " + cityName;
        rv.setTextViewText(R.id.text_temperature, temperatureAndCity);
        // The same city is also written to its own view, so it can appear twice in this layout.
        rv.setTextViewText(R.id.text_location, cityName);
        rv.setTextViewText(R.id.text_weather, itemWeatherWidget.getWeatherStatus());

        // Minimum then maximum, separated by " / ", for example "15 / 24", with no unit appended.
        String tempsInfo = itemWeatherWidget.getMinTemp() + " / " + itemWeatherWidget.getMaxTemp();
        rv.setTextViewText(R.id.text_temp_max_min, tempsInfo);

        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // The bare file name is taken from the path, so "icons/10d.png" becomes "10d" and
                // loads the drawable "ic_10d". Any exception is caught and printed so the click
                // handlers are still set.
                icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                rv.setImageViewResource(R.id.icon_weather, context.getResources().getIdentifier(
                        "ic_" + icon, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.layout_widget, pendingIntentOpenApp);

        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction("com.service.weather.ACTION_WEATHER_WIDGET");
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this service intent and refreshes
        // it in place.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);

        // Replaces all of the widget's views with rv, so the click intents must be set on every
        // full update.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
