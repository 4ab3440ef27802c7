package com.dallavan.weatherapp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the home-screen widget providers: every update redraws each placed instance through
 * updateWidget. The first placed instance asks WeatherService to listen to the minute tick, and
 * the last removed one lets it stop.
 */
public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * Set by WeatherService before it sends an update: updating to the showLoading of a data
     * update, refreshing to true for the per-minute refresh.
     */
    public static boolean updating = false;
    public static boolean refreshing = false;

    /**
     * When true, subclasses push only the clock and date. It is read from refreshing when the
     * update arrives. The service pushes a bare layout before each update and clears refreshing
     * right after sending the minute refresh, which is delivered later on the main thread, so a
     * minute refresh reads false here and redraws the clock together with the cached weather
     * instead of leaving the weather blank.
     */
    protected boolean skipData = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        skipData = refreshing;
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        sendToService(context, WeatherService.ACTION_REGISTER_TIME_TICK);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The service keeps the tick while the notification or another widget still needs it.
        sendToService(context, WeatherService.ACTION_UNREGISTER_TIME_TICK);
    }

    private static void sendToService(Context context, String action) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Tab 0's cached weather response, or null when it is missing, too short or not JSON.
     */
    static JSONObject readCachedWeather(Context context) {
        File file = new File(context.getCacheDir(), "LoadWeatherInfoAsync.json");
        if (!file.exists()) {
            return null;
        }
        String jsonStr = FileUtils.readFile(file.getAbsolutePath());
        if (jsonStr == null || jsonStr.length() <= 10) {
            return null;
        }
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Place name, temperature and condition icon from the widget model, for layouts with
     * text_location, text_temperature and icon_weather.
     */
    static void bindCurrentWeather(Context context, RemoteViews rv) {
        ItemWeatherWidget itemWeatherWidget = WeatherUtils.getWeatherWidget();
        if (itemWeatherWidget == null) {
            return;
        }
        rv.setTextViewText(R.id.text_location, itemWeatherWidget.getName());
        if (itemWeatherWidget.getTemp() != null && !itemWeatherWidget.getTemp().isEmpty()) {
            rv.setTextViewText(R.id.text_temperature,
                    itemWeatherWidget.getTemp() + (WeatherUtils.settings.celsius ? "°C" : "°F"));
        }
        String icon = itemWeatherWidget.getWeatherIcon();
        if (icon != null && icon.lastIndexOf(".") > icon.lastIndexOf("/")) {
            // ".../icons/rain.gif" gives drawable "ic_rain".
            icon = icon.substring(icon.lastIndexOf("/") + 1, icon.lastIndexOf("."));
            rv.setImageViewResource(R.id.icon_weather, context.getResources().getIdentifier(
                    "ic_" + icon, "drawable", context.getPackageName()));
        }
    }

    /**
     * layout_widget opens the app; btn_reload asks WeatherService to reload, as in the other
     * widgets.
     */
    static void bindClickHandlers(Context context, RemoteViews rv) {
        Intent intentOpenApp = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(context, 0, intentOpenApp, 0);
        rv.setOnClickPendingIntent(R.id.layout_widget, pendingIntentOpenApp);
        Intent intentReload = new Intent(context, WeatherService.class);
        intentReload.setAction(WeatherService.ACTION_WIDGET);
        PendingIntent pendingIntentReload = PendingIntent.getService(context, 0, intentReload, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.btn_reload, pendingIntentReload);
    }
}
