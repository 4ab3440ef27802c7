/*
 * Draws the 4x3 widget for one appWidgetId from the weather_widget_4x3 layout. It shows the
 * location name from the weather item, the date and the formatted time in one view. On a full
 * update it adds the temperature and its unit in separate views, labelled high, low and wind
 * lines, the status text and the icon. Unlike the other layouts here, the time is never split into
 * an AM/PM part, and the click targets are the dedicated iv_open_app_widget and iv_sync_widget
 * views.
 */
package com.dallavan.weatherapp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherWidget4x3 extends BaseWidget {
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_4x3);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd/MM/yyyy", Locale.getDefault());
        // The location view is forced VISIBLE on each call, and it is filled from the weather
        // item's name rather than from the saved city preference.
        rv.setViewVisibility(R.id.tv_name_location, View.VISIBLE);
        rv.setTextViewText(R.id.tv_name_location, itemWeatherWidget.getName());
        // Day abbreviation and a numeric day/month/year date, for example "Mon, 05/01/2024".
        rv.setTextViewText(R.id.tv_date, simpleDateFormat.format(new Date()));
        // The time string is shown whole, so any AM/PM marker from the 12-hour pattern stays
        // inside tv_time.
        rv.setTextViewText(R.id.tv_time, simpleTimeFormat.format(new Date()));

        if (skipData) {
            // A time-only refresh merges the location, date and time into the current views.
            // Temperatures, icon and click handlers from the last full update remain.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        rv.setTextViewText(R.id.tv_temp, itemWeatherWidget.getTemp());
        // Number and unit go into two views, so tv_temp holds only the value, for example "21",
        // and tv_unit_temp holds "°C" or "°F".
        rv.setTextViewText(R.id.tv_unit_temp, WeatherUtils.settings.celsius ? "°C" : "°F");

        // Each label is a localized string resource plus a space and the value. Max and min carry
        // no unit suffix here.
        rv.setTextViewText(R.id.tv_max_temp, context.getString(R.string.high) + " " + itemWeatherWidget.getMaxTemp());
        rv.setTextViewText(R.id.tv_min_temp, context.getString(R.string.low) + " " + itemWeatherWidget.getMinTemp());

        rv.setTextViewText(R.id.tv_wind, context.getString(R.string.wind) + " " + itemWeatherWidget.getWind());
        rv.setTextViewText(R.id.tv_wea_status, itemWeatherWidget.getWeatherStatus());
        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // "icons/10d.png" becomes "10d" and maps to the drawable "ic_10d". Any exception
                // in this block is caught and printed so the click handlers are still attached.
                icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                rv.setImageViewResource(R.id.iv_weather_icon_weatherly, context.getResources().getIdentifier(
                        "ic_" + icon, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.iv_open_app_widget, pendingIntentOpenApp);

        // Register an onClickListener
        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction("com.service.weather.ACTION_WEATHER_WIDGET");
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for this service intent and updates it
        // rather than adding another.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.iv_sync_widget, pendingIntentReload);

        // The full update replaces the widget's views, which is why the click intents are set
        // again every time.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
