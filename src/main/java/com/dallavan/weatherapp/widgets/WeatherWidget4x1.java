/*
 * Draws the 4x1 home-screen widget for one appWidgetId. It builds a fresh RemoteViews from the
 * weather_widget_4x1 layout and fills the clock first. Unless skipData is set, it then adds the
 * date joined to the city name saved in AppPreferences, plus the temperature, status text and icon
 * taken from WeatherUtils.getWeatherWidget(). It finally attaches two click actions: the widget
 * body opens MainActivity, and the reload button sends the ACTION_WEATHER_WIDGET action to
 * WeatherService.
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

public class WeatherWidget4x1 extends BaseWidget {

    @Override
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The weather item is fetched before the skipData check even though only the full update
        // reads it.
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget_4x1);
        // The time pattern comes from WeatherUtils.getTimeFormat(); the branch below assumes that
        // pattern agrees with settings.use24Hour.
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(WeatherUtils.getTimeFormat(), Locale.getDefault());
        // Abbreviated day and month names in the device locale, for example "Mon, Jan 05" in
        // English.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());

        // In 12-hour mode the formatted time must contain a space before the AM/PM marker; without
        // it timeParts[1] throws ArrayIndexOutOfBoundsException. For example "9:05 PM" splits into
        // "9:05" and "PM".
        String currentTime = simpleTimeFormat.format(new Date());
        if (WeatherUtils.settings.use24Hour) {
            // In 24-hour mode the whole string goes into text_time, and the AM/PM view is set to
            // GONE so it takes no space.
            rv.setTextViewText(R.id.text_time, currentTime);
            rv.setViewVisibility(R.id.text_am_pm, View.GONE);

        } else {
            String[] timeParts = currentTime.split(" ");
            rv.setTextViewText(R.id.text_time, timeParts[0]);
            rv.setTextViewText(R.id.text_am_pm, timeParts[1]);
            rv.setViewVisibility(R.id.text_am_pm, View.VISIBLE);
        }

        // partiallyUpdateAppWidget merges these clock actions into the widget's current views. The
        // date, weather fields and click handlers from the last full update therefore stay;
        // updateAppWidget here would drop them. In this layout the date is set only below, so a
        // time-only update leaves the old date showing.
        if (skipData) {
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        String cityName = AppPreferences.getInstance().getString("current_city_name", "");
        // Date and city share one view, for example "Mon, Jan 05 | London"; with no saved city the
        // text ends in " | ".
        String dateString = simpleDateFormat.format(new Date()) + " | " + cityName;

        rv.setTextViewText(R.id.text_date, dateString);
        // The unit follows settings.celsius and is appended to the raw value, for example "21"
        // becomes "21°C".
        rv.setTextViewText(R.id.text_temperature, itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F"));
        rv.setTextViewText(R.id.text_weather, itemWeatherWidget.getWeatherStatus());
        try {
            if (!itemWeatherWidget.getWeatherIcon().isEmpty()) {
                String icon = itemWeatherWidget.getWeatherIcon();
                // Keeps the name between the last '/' and the last '.', for example
                // "icons/10d.png" gives "10d", and then looks up the drawable "ic_10d". Any
                // exception in this block is caught and printed, so the rest of the update still
                // runs and the icon view keeps whatever the layout defines.
                icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
                rv.setImageViewResource(R.id.icon_weather, context.getResources().getIdentifier(
                        "ic_" + icon, "drawable", context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        // Request code 0 with no flags; tapping anywhere on layout_widget launches MainActivity.
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.layout_widget, pendingIntentOpenApp);

        // Register an onClickListener
        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction("com.service.weather.ACTION_WEATHER_WIDGET");
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this service intent and
        // replaces its data instead of creating a second one.
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);

        // A full update replaces the widget's views with rv, which is why both click intents are
        // attached again on every full update.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
