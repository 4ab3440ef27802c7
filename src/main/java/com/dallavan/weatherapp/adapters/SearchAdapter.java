/*
 * Lists place search results by name and turns a tap into a callback carrying the tapped place.
 * The click listener is attached once per holder in onCreateViewHolder. It reads the holder's
 * adapter position at tap time, so a recycled row rebound to a different result needs no new
 * listener. results is the caller's list, read at both bind and tap time.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;

/**
 * Search results (the caller refills the list in place); a tap reports the place.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchHolder> {

    public interface SearchAdapterListener {
        void onLocationSelected(ItemWeatherLocation item);
    }

    private final Context context;
    private final ArrayList<ItemWeatherLocation> results;
    private SearchAdapterListener listener;

    public SearchAdapter(Context context, ArrayList<ItemWeatherLocation> results) {
        this.context = context;
        this.results = results;
    }

    /**
     * Returns this for chaining. While no listener is set, taps do nothing.
     */
    public SearchAdapter setListener(SearchAdapterListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
        final SearchHolder holder = new SearchHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION marks a row being removed or not yet laid out, which would give
                // results.get no valid index.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onLocationSelected(results.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // Only the name is shown here, but the whole item, coordinates included, is what the
        // listener receives.
        holder.nameText.setText(results.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    static class SearchHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        SearchHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_search_name);
        }
    }
}
