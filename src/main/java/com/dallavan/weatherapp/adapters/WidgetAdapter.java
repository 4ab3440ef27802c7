/*
 * Shows a fixed set of notification style previews and highlights one of them. The highlight
 * starts from the stored preference and afterwards changes only through setSelectedPosition, which
 * rebinds every row. A tap only reports a position. The caller decides whether to apply that style
 * and then calls setSelectedPosition. The adapter reads the preference once and never writes it.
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

import com.dallavan.weatherapp.constants.AppPreferences;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.Arrays;
import java.util.List;

/**
 * The four ongoing-notification styles; position = the stored "notification_position" (0-3).
 * The applied style is highlighted; a tap reports the position.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.WidgetHolder> {

    public interface WidgetSelectionListener {
        void onWidgetSelected(int position);
    }

    /**
     * Row count and order come from this list; getItemCount is its size and a row's position is
     * its index here.
     */
    private final List<Integer> widgetImages = Arrays.asList(
            R.drawable.preview_notification_1,
            R.drawable.preview_notification_2,
            R.drawable.preview_notification_3,
            R.drawable.preview_notification_4);

    private final FragmentActivity activity;
    private final WidgetSelectionListener listener;
    private int selectedPosition;

    public WidgetAdapter(FragmentActivity activity, WidgetSelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
        // AppPreferences.init must have run first, since getInstance returns null until then. A
        // stored value outside 0-3 leaves no row highlighted.
        this.selectedPosition = AppPreferences.getInstance().getInt("notification_position", 0);
    }

    public List<Integer> getWidgetImages() {
        return widgetImages;
    }

    /**
     * Every row is refreshed so that both the previously highlighted row and the new one redraw.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WidgetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_widget, parent, false);
        final WidgetHolder holder = new WidgetHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The listener is final but can still be null, in which case taps do nothing.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onWidgetSelected(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull WidgetHolder holder, int position) {
        boolean selected = position == selectedPosition;
        holder.previewView.setImageResource(widgetImages.get(position));
        // Positions are 0-based but the shown number is 1-based. For example, position 2 is
        // labelled as style 3.
        holder.nameText.setText(activity.getString(R.string.adapter_notification_style, position + 1));
        holder.appliedText.setVisibility(selected ? View.VISIBLE : View.GONE);
        // The activated state lets the row background mark the applied style, in step with the
        // applied label above.
        holder.itemView.setActivated(selected);
    }

    @Override
    public int getItemCount() {
        return widgetImages.size();
    }

    static class WidgetHolder extends RecyclerView.ViewHolder {
        final ImageView previewView;
        final TextView nameText;
        final TextView appliedText;

        WidgetHolder(View itemView) {
            super(itemView);
            previewView = itemView.findViewById(R.id.iv_widget_preview);
            nameText = itemView.findViewById(R.id.tv_widget_name);
            appliedText = itemView.findViewById(R.id.tv_widget_applied);
        }
    }
}
