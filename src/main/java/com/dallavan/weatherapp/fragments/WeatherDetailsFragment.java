/*
 * Shows a scrolling list of hourly or daily weather rows. The caller must pass the raw rows to
 * setHourlyData or setDailyData before the view is created. The caller must also put
 * EXTRA_WEATHERLY_ID and EXTRA_WEATHER_ICON_URL in the arguments. onViewCreated picks a branch by
 * that id and turns each map into an ItemWeatherly, formatting units from WeatherUtils.settings.
 * It then binds the list to a RecyclerView. The host's action bar is hidden while this screen
 * shows, and the back button shows it again before going back.
 */
package com.dallavan.weatherapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapters.WeatherlyAdapter;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherDetailsFragment extends BaseFragment {

    private static final String TAG = "c";

    private ImageView backButton;

    private WeatherlyAdapter adapter;
    private RecyclerView recyclerView;

    private ImageView backgroundImage;

    private TextView titleView;

    /**
     * The adapter reads this list. It is cleared and refilled each time the view is created.
     */
    private List<ItemWeatherly> weatherlys = new ArrayList<>();

    /**
     * Each map is one row of string fields read by key. Both lists are null until their setter is
     * called.
     */
    private List<HashMap<String, String>> hourlyData = null;
    private List<HashMap<String, String>> dailyData = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the method returns here, so the title, background, list and back
        // button are never set up.
        if (getArguments() == null) {
            return;
        }

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consume clicks so they don't reach the views underneath
            }
        });

        setupPlaceholder();

        titleView = view.findViewById(R.id.tv_title_bar);

        // Hidden here and shown again only from the back button handler.
        setActionBarVisible(false);

        String bgUrl = getArguments().getString("EXTRA_WEATHER_ICON_URL");
        backgroundImage = view.findViewById(R.id.background_weather_details);
        // The background image is chosen from the icon name found in the given icon URL.
        backgroundImage.setImageResource(WeatherUtils.getBackgroundResource(WeatherUtils.getIconName(bgUrl)));

        int id = getArguments().getInt("EXTRA_WEATHERLY_ID");

        Log.d(TAG, "weatherly_id: " + id);

        if (id == WeatherConstants.HOURLY_DETAILS_ID) {
            titleView.setText(activity.getString(R.string.hourly_weather));

            // With missing or empty hourly data the method returns before the adapter,
            // RecyclerView and back button are set up.
            if (hourlyData == null || hourlyData.isEmpty() == true) return;
            // Cleared first so that running this again does not append a second copy of the rows.
            weatherlys.clear();

            for (int i = 0; i < hourlyData.size(); i++) {
                HashMap<String, String> item = hourlyData.get(i);

                ItemWeatherly weatherly = new ItemWeatherly();
                weatherly.setCloudCover(item.get("sky") + "%");
                // The celsius flag picks the metric or English key, and a degree sign is appended
                // to the value.
                weatherly.setDewPoint((WeatherUtils.settings.celsius ? item.get("dewpoint_metric") : item.get("dewpoint_english")) + "\u00B0");
                weatherly.setGtemp((WeatherUtils.settings.celsius ? item.get("temp_metric") : item.get("temp_english")) + "\u00B0");

                // The time is built as "hour:min", for example "14:05". It is passed through
                // WeatherUtils.formatTime only when 24-hour display is off.
                String time = item.get("hour") + ":" + item.get("min");
                if (WeatherUtils.settings.use24Hour == false) {
                    time = WeatherUtils.formatTime(time);
                }

                // The date is day/month. With the time above, a row reads "14:05 (3/7)".
                String date = item.get("mday") + "/" + item.get("mon");
                weatherly.setGtime(time + " (" + date + ")");

                weatherly.setHumidity(item.get("humidity") + "%");

                // Pressure units follow the windInMph flag: inches when it is true, mbar when it is
                // false.
                weatherly.setPressure(WeatherUtils.settings.windInMph ? item.get("mslp_english") + " in" : item.get("mslp_metric") + " mbar");

                weatherly.setWeatherIcon(item.get("icon_url"));
                // Wind chill gets no degree sign, unlike temperature and dew point.
                weatherly.setWindChill(WeatherUtils.settings.celsius ? item.get("windchill_metric") : item.get("windchill_english"));
                weatherly.setWindDirect(item.get("dir"));

                weatherlys.add(weatherly);
            }
        } else if (id == WeatherConstants.DAILY_DETAILS_ID) {
            titleView.setText(activity.getString(R.string.daily_weather));

            // The daily branch has the same early return for null or empty data.
            if (dailyData == null || dailyData.isEmpty() == true) return;
            weatherlys.clear();

            for (int i = 0; i < dailyData.size(); i++) {
                HashMap<String, String> item = dailyData.get(i);
                ItemWeatherly weatherly = new ItemWeatherly();

                // The row shows low and high together. For example, low 12 and high 20 give "12 ~
                // 20°".
                weatherly.setGtemp((WeatherUtils.settings.celsius ? item.get("low_celsius") + " ~ " + item.get("high_celsius") : item.get("low_fahrenheit") + " ~ " + item.get("high_fahrenheit")) + "\u00B0");
                // Formatted as month/day-weekday, for example "7/3-Mon".
                weatherly.setGtime(item.get("month") + "/" + item.get("day") + "-" + item.get("weekday_short"));

                weatherly.setHumidity(item.get("avehumidity") + "%");

                // The windInMph flag also picks precipitation units: inches when true, millimetres
                // when false.
                weatherly.setPrecipitation(WeatherUtils.settings.windInMph ? item.get("qpf_in") + " in" : item.get("qpf_mm") + " mm");

                weatherly.setWeatherIcon(item.get("icon_url"));
                weatherly.setWindDirect(item.get("wind"));
                weatherly.setWindSpeed(WeatherUtils.settings.windInMph ? item.get("wind_mph") + " mph" : item.get("wind_kph") + " kph");

                weatherlys.add(weatherly);
            }
        }

        adapter = new WeatherlyAdapter(activity, weatherlys);

        recyclerView = view.findViewById(R.id.rv_weatherly);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        backButton = view.findViewById(R.id.btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the action bar again before leaving, because this screen hid it in
                // onViewCreated.
                setActionBarVisible(true);

                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * show/hide actionbar
     */
    private void setActionBarVisible(boolean visible) {
        // Assumes the host is MainActivity. Returns quietly before attach or when the host has no
        // support action bar.
        if (activity == null || ((MainActivity) activity).getSupportActionBar() == null) {
            return;
        }

        if (visible == true) {
            ((MainActivity) activity).getSupportActionBar().show();
        } else {
            ((MainActivity) activity).getSupportActionBar().hide();
        }
    }

    /**
     * The list reference is stored as given and is read only in onViewCreated, so it must be set
     * before the view is created.
     */
    public void setHourlyData(List<HashMap<String, String>> hourlyData) {
        this.hourlyData = hourlyData;
    }

    public void setDailyData(List<HashMap<String, String>> dailyData) {
        this.dailyData = dailyData;
    }

    /**
     * The body is empty.
     */
    private void setupPlaceholder() {
    }
}
