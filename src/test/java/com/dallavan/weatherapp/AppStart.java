/*
 * Launches the app through AppHarness, waits until the main screen shows loaded weather, then
 * prints the place, the current temperature with its unit and status, and the hourly and daily
 * lists flattened to text. It makes no assertions, so it fails only when a wait runs past
 * AppHarness's 20-second limit or a view cast fails.
 */
package com.dallavan.weatherapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app under Robolectric from SplashActivity and prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // launch grants location, creates the service, follows the splash screen's intent into
        // MainActivity and cancels the Play services dialog before returning.
        MainActivity main = AppHarness.launch().get();
        View screen = main.findViewById(R.id.main_container);
        // Waiting until tv_temp holds real text rather than empty or "--" means the first weather
        // answer has been drawn.
        AppHarness.waitForText(screen, R.id.tv_temp);
        // The daily list fills on its own, and getChildCount counts only laid-out rows, so without
        // this wait "Daily" could print empty.
        AppHarness.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.rv_weather_daily)).getChildCount() > 0);
        StringBuilder out = new StringBuilder("\n== Main screen\n");
        // title_location is looked up on the whole activity, not inside main_container.
        out.append("Place:      ").append(text(main.findViewById(R.id.title_location))).append('\n');
        out.append("Now:        ").append(text(screen.findViewById(R.id.tv_temp)))
                .append(text(screen.findViewById(R.id.tv_unit_temp))).append("  ")
                .append(text(screen.findViewById(R.id.tv_wea_status))).append('\n');
        out.append("Hourly:     ").append(rows(screen.findViewById(R.id.rv_weather_hourly))).append('\n');
        out.append("Daily:      ").append(rows(screen.findViewById(R.id.rv_weather_daily))).append('\n');
        System.out.println(out);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The texts of each laid-out row, a row's texts joined by spaces, rows by " / ". */
    private static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // For example, rows whose texts are "14:00","23°" and "15:00","22°" give "14:00 23° /
            // 15:00 22°", because trim drops each row's trailing space.
            b.append(i > 0 ? " / " : "").append(texts(list.getChildAt(i)).trim());
        }
        return b.toString();
    }

    private static String texts(View v) {
        // A TextView contributes its text plus one space, a ViewGroup contributes its children's
        // texts in child order, and any other view contributes nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
