/*
 * Binds rows of weather items. For each row, onBindViewHolder sets time, temperature and icon,
 * then fills two detail lines through bindDetail. bindDetail writes either the labelled value or
 * empty text and returns whether a value was present. Each line's results are OR-ed together, so a
 * line is shown when at least one of its cells has a value. join first merges wind direction and
 * speed, so wind counts as missing only when both parts are.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.List;

/**
 * Rows of the hourly / daily details screen: time, icon, temperature and the detail values the
 * row has. Hourly rows have no precipitation and daily rows no dew point, pressure, wind chill or
 * cloud cover; a missing value shows as a blank cell, and a detail line with no value is hidden.
 */
public class WeatherlyAdapter extends RecyclerView.Adapter<WeatherlyAdapter.WeatherlyHolder> {

    private final Context context;
    private final List<ItemWeatherly> items;

    public WeatherlyAdapter(Context context, List<ItemWeatherly> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public WeatherlyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_weatherly, parent, false);
        return new WeatherlyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WeatherlyHolder holder, int position) {
        ItemWeatherly item = items.get(position);
        holder.timeText.setText(item.getGtime());
        holder.tempText.setText(item.getGtemp());
        WeatherUtils.loadWeatherIcon(context, holder.iconView, item.getWeatherIcon());

        // For example, "NW" and "12 km/h" give "NW 12 km/h". A blank direction with "12 km/h"
        // gives "12 km/h", and two blanks give "", which bindDetail treats as missing.
        String wind = join(item.getWindDirect(), item.getWindSpeed());

        // The code uses "|=" rather than a short-circuit "||" so that every bindDetail call runs.
        // Skipping a call would leave a recycled row's old text in that cell.
        boolean line1 = bindDetail(holder.humidityText, R.string.adapter_label_humidity, item.getHumidity());
        line1 |= bindDetail(holder.precipitationText, R.string.adapter_label_precipitation, item.getPrecipitation());
        line1 |= bindDetail(holder.windText, R.string.adapter_label_wind, wind);
        // Visibility is set both ways on every bind, because a recycled row may still carry the
        // state set for another item.
        holder.detailsLine1.setVisibility(line1 ? View.VISIBLE : View.GONE);

        boolean line2 = bindDetail(holder.dewPointText, R.string.adapter_label_dew_point, item.getDewPoint());
        line2 |= bindDetail(holder.pressureText, R.string.adapter_label_pressure, item.getPressure());
        line2 |= bindDetail(holder.windChillText, R.string.adapter_label_wind_chill, item.getWindChill());
        line2 |= bindDetail(holder.cloudCoverText, R.string.adapter_label_cloud_cover, item.getCloudCover());
        holder.detailsLine2.setVisibility(line2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Sets "label value", or a blank cell when the value is missing; returns whether it had one.
     */
    private boolean bindDetail(TextView view, int labelRes, String value) {
        if (isEmpty(value)) {
            // The cell is cleared rather than skipped, so text from the item this row showed
            // earlier does not remain.
            view.setText("");
            return false;
        }
        // The string resource takes the value as its format argument, so the label wording and
        // placement live in resources.
        view.setText(context.getString(labelRes, value));
        return true;
    }

    private static String join(String direction, String speed) {
        if (isEmpty(direction)) {
            // Returns "" rather than null when both parts are missing, which bindDetail's isEmpty
            // check treats as missing.
            return isEmpty(speed) ? "" : speed;
        }
        return isEmpty(speed) ? direction : direction + " " + speed;
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only values such as "  " count as missing too.
        return value == null || value.trim().isEmpty();
    }

    static class WeatherlyHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final ImageView iconView;
        final TextView tempText;
        final View detailsLine1;
        final View detailsLine2;
        final TextView humidityText;
        final TextView precipitationText;
        final TextView windText;
        final TextView dewPointText;
        final TextView pressureText;
        final TextView windChillText;
        final TextView cloudCoverText;

        WeatherlyHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_weatherly_time);
            iconView = itemView.findViewById(R.id.iv_weatherly_icon);
            tempText = itemView.findViewById(R.id.tv_weatherly_temp);
            detailsLine1 = itemView.findViewById(R.id.ll_weatherly_details_1);
            detailsLine2 = itemView.findViewById(R.id.ll_weatherly_details_2);
            humidityText = itemView.findViewById(R.id.tv_weatherly_humidity);
            precipitationText = itemView.findViewById(R.id.tv_weatherly_precipitation);
            windText = itemView.findViewById(R.id.tv_weatherly_wind);
            dewPointText = itemView.findViewById(R.id.tv_weatherly_dew_point);
            pressureText = itemView.findViewById(R.id.tv_weatherly_pressure);
            windChillText = itemView.findViewById(R.id.tv_weatherly_wind_chill);
            cloudCoverText = itemView.findViewById(R.id.tv_weatherly_cloud_cover);
        }
    }
}
