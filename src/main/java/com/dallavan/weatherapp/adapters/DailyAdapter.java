/*
 * Binds a list of daily forecast items into recycled rows, one row per item, in list order.
 * onCreateViewHolder inflates a row and caches its views in a DailyHolder. onBindViewHolder copies
 * one item's day, high and low text into those views and passes the icon view to WeatherUtils. The
 * adapter holds the caller's list itself rather than a copy, so each bind shows whatever the list
 * holds at that moment.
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
import com.dallavan.weatherapp.models.ItemDaily;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.List;

/**
 * One row per forecast day: day, condition icon, high and low. Callers refill the given list in
 * place and then call notifyDataSetChanged.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DailyHolder> {

    private final Context context;
    /**
     * This list is shared with the caller, who changes it. A null list counts as zero rows.
     */
    private final List<ItemDaily> items;

    public DailyAdapter(Context context, List<ItemDaily> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public DailyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot set to false, RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DailyHolder holder, int position) {
        ItemDaily item = items.get(position);
        holder.dayText.setText(item.getDay());
        holder.maxText.setText(item.getTempMax());
        holder.minText.setText(item.getTempMin());
        WeatherUtils.loadWeatherIcon(context, holder.iconView, item.getWeatherIcon());
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list means onBindViewHolder is never asked for a position, so
        // items.get is never called on null.
        return items == null ? 0 : items.size();
    }

    static class DailyHolder extends RecyclerView.ViewHolder {
        final TextView dayText;
        final ImageView iconView;
        final TextView maxText;
        final TextView minText;

        /**
         * Looks up each view once when the row is inflated, so binding a recycled row only sets
         * content.
         */
        DailyHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tv_daily_day);
            iconView = itemView.findViewById(R.id.iv_daily_icon);
            maxText = itemView.findViewById(R.id.tv_daily_temp_max);
            minText = itemView.findViewById(R.id.tv_daily_temp_min);
        }
    }
}
