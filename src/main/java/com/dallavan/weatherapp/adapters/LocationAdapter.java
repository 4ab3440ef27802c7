/*
 * Shows saved places and tracks a multi-selection that is stored on the items' own selected flags.
 * Touches go from the row listeners set in onCreateViewHolder to onRowClicked or onRowLongClicked.
 * These either forward an edit, report that row 0 cannot be chosen, or flip flags, refresh every
 * row and call reportSelection. Selection mode is not a stored field; isSelectionMode recomputes
 * it by scanning the flags. Every flag change must therefore be followed by reportSelection, or
 * the listener will not learn that the mode started or ended.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The saved places; row 0 is the current place and can never be selected. A tap edits (returns)
 * the place; a long press starts selection mode, in which taps toggle rows. Selection mode lasts
 * while at least one row is selected, so it also ends when the selected rows are deleted.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    public interface LocationAdapterListener {
        void onLocationEdited(ItemWeatherLocation item, int position);

        void onSelectionChanged(ArrayList<ItemWeatherLocation> selected, boolean isSelectionMode);

        void onCurrentLocationUnavailable();
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> locations;
    /**
     * This listener is optional. Every callback path checks it for null, so events are dropped
     * while none is set.
     */
    private LocationAdapterListener listener;

    public LocationAdapter(Context context, ArrayList<ItemWeatherLocation> locations) {
        this.context = context;
        this.locations = locations;
    }

    public LocationAdapter setListener(LocationAdapterListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isSelectionMode() {
        // Rescans every row on each call. For example, with rows 2 and 4 selected it returns true,
        // and once both are cleared it returns false.
        return !getSelectedItems().isEmpty();
    }

    /**
     * True when every row but the current place is selected (and there is at least one such row).
     */
    public boolean isAllSelected() {
        // With zero or one row there is nothing to select but the current place. Without this
        // check, the loop below would find no unselected row and return true.
        if (getItemCount() <= 1) {
            return false;
        }
        for (int i = 1; i < locations.size(); i++) {
            if (!locations.get(i).isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Selects every row except row 0, or clears the selection (which ends selection mode).
     */
    public void setAllSelected(boolean selected) {
        for (int i = 0; i < getItemCount(); i++) {
            // Every row is written, including row 0, which clears any stale flag on the current
            // place. For example, three rows with selected true become false, true, true.
            locations.get(i).setSelected(selected && i > 0);
        }
        // Every row is rebound because checkbox visibility depends on the mode, which can change
        // for all rows at once.
        notifyDataSetChanged();
        reportSelection();
    }

    private ArrayList<ItemWeatherLocation> getSelectedItems() {
        ArrayList<ItemWeatherLocation> selected = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (locations.get(i).isSelected()) {
                selected.add(locations.get(i));
            }
        }
        return selected;
    }

    private void reportSelection() {
        if (listener != null) {
            listener.onSelectionChanged(getSelectedItems(), isSelectionMode());
        }
    }

    private void reportCurrentLocation() {
        if (listener != null) {
            listener.onCurrentLocationUnavailable();
        }
    }

    private void onRowClicked(int position) {
        ItemWeatherLocation item = locations.get(position);
        // Outside selection mode, a tap on any row, including row 0, is an edit.
        if (!isSelectionMode()) {
            if (listener != null) {
                listener.onLocationEdited(item, position);
            }
            return;
        }
        if (position == 0) {
            reportCurrentLocation();
            return;
        }
        // Clearing the last selected row ends selection mode, and reportSelection then sends
        // false.
        item.setSelected(!item.isSelected());
        notifyDataSetChanged();
        reportSelection();
    }

    private void onRowLongClicked(int position) {
        if (position == 0) {
            reportCurrentLocation();
            return;
        }
        // A long press only sets the flag, so long-pressing a row that is already selected keeps
        // it selected instead of toggling it.
        locations.get(position).setSelected(true);
        notifyDataSetChanged();
        reportSelection();
    }

    @NonNull
    @Override
    public LocationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_location, parent, false);
        final LocationHolder holder = new LocationHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have been rebound since
                // it was created. NO_POSITION means the row is being removed or not yet laid out,
                // so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onRowClicked(position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onRowLongClicked(position);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull LocationHolder holder, int position) {
        ItemWeatherLocation item = locations.get(position);
        holder.nameText.setText(displayName(item));
        // The current-place label follows position, not the item, so whichever item is first in
        // the list gets it.
        holder.currentText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Row 0 is always drawn unselected, even if its flag is set.
        boolean selected = position > 0 && item.isSelected();
        holder.itemView.setActivated(selected);
        holder.selectedBox.setVisibility(isSelectionMode() && position > 0 ? View.VISIBLE : View.GONE);
        holder.selectedBox.setChecked(selected);
    }

    @Override
    public int getItemCount() {
        return locations == null ? 0 : locations.size();
    }

    /**
     * The name, or the coordinates while a place has no name yet.
     */
    private static String displayName(ItemWeatherLocation item) {
        if (item.getName() != null && !item.getName().isEmpty()) {
            return item.getName();
        }
        // Locale.US keeps the decimal separator a dot in every device language. For example,
        // 48.85661 and 2.35222 show as "48.8566, 2.3522".
        return String.format(Locale.US, "%.4f, %.4f", item.getLatitude(), item.getLongtitude());
    }

    static class LocationHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView currentText;
        final CheckBox selectedBox;

        LocationHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_location_name);
            currentText = itemView.findViewById(R.id.tv_location_current);
            selectedBox = itemView.findViewById(R.id.cb_location_selected);
        }
    }
}
