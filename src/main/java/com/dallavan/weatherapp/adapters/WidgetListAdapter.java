/*
 * Shows a fixed list of widget previews with labels from two parallel arrays, and reports taps by
 * position. The row count comes from PREVIEWS alone, while onBindViewHolder indexes LABELS at the
 * same position. Both arrays must therefore keep the same length and order; a longer PREVIEWS
 * would throw on bind. Reordering entries changes which widget a reported position stands for.
 * Nothing is stored or highlighted here.
 */
package com.dallavan.weatherapp.adapters;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

/**
 * The eight home-screen widgets, in the order WidgetListFragment2 indexes its provider classes:
 * 4x1, 4x2, hourly, daily, 4x3, 4x4, bg 1, bg 2. A tap reports the position.
 */
public class WidgetListAdapter extends RecyclerView.Adapter<WidgetListAdapter.WidgetListHolder> {

    public interface OnWidgetSelectedListener {
        void onWidgetSelected(int position);
    }

    /**
     * Entry i must name the same widget as LABELS[i] and match the position the listener's caller
     * expects.
     */
    private static final int[] PREVIEWS = {
            R.drawable.preview_widget_4x1,
            R.drawable.preview_widget_4x2,
            R.drawable.preview_widget_hourly,
            R.drawable.preview_widget_daily,
            R.drawable.preview_widget_4x3,
            R.drawable.preview_widget_4x4,
            R.drawable.preview_widget_bg_1,
            R.drawable.preview_widget_bg_2,
    };

    private static final int[] LABELS = {
            R.string.adapter_widget_4x1,
            R.string.adapter_widget_4x2,
            R.string.adapter_widget_hourly,
            R.string.adapter_widget_daily,
            R.string.adapter_widget_4x3,
            R.string.adapter_widget_4x4,
            R.string.adapter_widget_bg_1,
            R.string.adapter_widget_bg_2,
    };

    private final FragmentActivity activity;
    private final OnWidgetSelectedListener listener;

    public WidgetListAdapter(FragmentActivity activity, OnWidgetSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public WidgetListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_widget_list, parent, false);
        final WidgetListHolder holder = new WidgetListHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Only the index is reported, and the caller maps it to a widget.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onWidgetSelected(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetListHolder holder, int position) {
        holder.previewView.setImageResource(PREVIEWS[position]);
        // An int passed to setText is read as a string resource id, so the label text is looked up
        // in resources.
        holder.nameText.setText(LABELS[position]);
    }

    @Override
    public int getItemCount() {
        // The array has eight entries, so positions run from 0 through 7.
        return PREVIEWS.length;
    }

    static class WidgetListHolder extends RecyclerView.ViewHolder {
        final ImageView previewView;
        final TextView nameText;

        WidgetListHolder(View itemView) {
            super(itemView);
            previewView = itemView.findViewById(R.id.iv_widget_list_preview);
            nameText = itemView.findViewById(R.id.tv_widget_list_name);
        }
    }
}
