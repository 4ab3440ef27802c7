/*
 * Binds hourly forecast items into recycled cells, one cell per item, in list order. HourlyHolder
 * looks up the time, icon and temperature views once at inflation. After that, each bind only sets
 * text and asks WeatherUtils to load the icon. The adapter reads the caller's list directly, so
 * each bind shows whatever the list holds at that moment.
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
import com.dallavan.weatherapp.models.ItemHourly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.List;

/**
 * One column per forecast hour (the list is laid out horizontally): time, condition icon and
 * temperature. Callers refill the given list in place and then call notifyDataSetChanged.
 */
public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourlyHolder> {

    private final Context context;
    /**
     * This list is shared with the caller and changed by them. A null list counts as zero cells.
     */
    private final List<ItemHourly> items;

    public HourlyAdapter(Context context, List<ItemHourly> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public HourlyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hourly, parent, false);
        return new HourlyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HourlyHolder holder, int position) {
        // position always lies in 0..getItemCount()-1, which is zero-length when the list is null,
        // so items is non-null here.
        ItemHourly item = items.get(position);
        holder.timeText.setText(item.getHourly());
        holder.tempText.setText(item.getTemp());
        WeatherUtils.loadWeatherIcon(context, holder.iconView, item.getWeatherIcon());
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list stops RecyclerView from binding any cell.
        return items == null ? 0 : items.size();
    }

    static class HourlyHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final ImageView iconView;
        final TextView tempText;

        HourlyHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_hourly_time);
            iconView = itemView.findViewById(R.id.iv_hourly_icon);
            tempText = itemView.findViewById(R.id.tv_hourly_temp);
        }
    }
}
