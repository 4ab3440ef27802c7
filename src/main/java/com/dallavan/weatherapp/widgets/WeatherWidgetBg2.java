/*
 * Draws the Bg2 widget for one appWidgetId from the weather_widget_bg_2 layout. The background
 * image is chosen from the current weather icon, and the clock is set as in the other layouts. The
 * date is formatted with a ';' separator and split across two views. All of this happens before
 * the skipData check; a full update then adds the saved city, the temperature with unit, the
 * status text and the icon, and binds the open-app and reload click actions.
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

public class WeatherWidgetBg2 extends BaseWidget {
    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_bg_2);

        // The background drawable is derived from the icon path through WeatherUtils.getIconName
        // and getBackgroundResource. It is refreshed on partial updates too.
        rv.setImageViewResource(R.id.widget_background,
                WeatherUtils.getBackgroundResource(WeatherUtils.getIconName(itemWeatherWidget.getWeatherIcon())));

        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        // The literal ';' marks where to split, for example "Monday;January 05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE;MMMM dd", Locale.getDefault());

        String currentTime = simpleTimeFormat.format(new Date());
        if (WeatherUtils.settings.use24Hour) {
            rv.setTextViewText(R.id.text_time, currentTime);
            // In 24-hour mode the AM/PM view is set to GONE so the time alone fills the row.
            rv.setViewVisibility(R.id.text_am_pm, View.GONE);

        } else {
            // The 12-hour branch needs a space before AM/PM; without it timeParts[1] throws.
            String[] timeParts = currentTime.split(" ");
            rv.setTextViewText(R.id.text_time, timeParts[0]);
            rv.setTextViewText(R.id.text_am_pm, timeParts[1]);
            rv.setViewVisibility(R.id.text_am_pm, View.VISIBLE);
        }

        // "Monday;January 05" splits into "Monday" for text_date and "January 05" for text_day.
        // Both indexes are read, so the pattern must keep exactly that separator.
        String[] dateParts = simpleDateFormat.format(new Date()).split(";");
        rv.setTextViewText(R.id.text_date, dateParts[0]);
        rv.setTextViewText(R.id.text_day, dateParts[1]);

        if (skipData) {
            // The partial update merges the background, clock and date into the current views.
            // City, weather and click handlers from the last full update stay.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        // An empty string is used when no city has been saved, leaving text_location blank.
        String cityName = AppPreferences.getInstance().getString("current_city_name", "");

        rv.setTextViewText(R.id.text_location, cityName);
        // For example "21" with celsius set is shown as "21°C".
        rv.setTextViewText(R.id.text_temperature, itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F"));
        rv.setTextViewText(R.id.text_weather, itemWeatherWidget.getWeatherStatus());

        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // "icons/09d.png" yields "09d", resolved as the drawable "ic_09d". Exceptions are
                // caught and printed so the click handlers below are still attached.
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
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for this service intent, replacing its data
        // on each update.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);

        // A full update replaces the widget's views, so both click intents are reattached on every
        // full update.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
