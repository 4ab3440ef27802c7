/*
 * Shows the available notification layouts in a two-column grid and lets the user apply one
 * through a bottom sheet. The adapter reports a tapped position, and a confirmation dialog is
 * built for that entry. Applying saves the position, enables the weather notification and asks
 * WeatherService to start it.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dallavan.weatherapp.adapters.WidgetAdapter;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class WidgetListFragment extends Fragment implements WidgetAdapter.WidgetSelectionListener{

    private WidgetAdapter adapter;
    /**
     * Holds the position of the most recent tap so the dialog's apply button can read it when
     * clicked later.
     */
    private int selectedPosition;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_widgets, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new WidgetAdapter(requireActivity(), this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_widgets);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onWidgetSelected(int position) {
        // A new bottom sheet is built on every selection, and each one reads back this shared
        // field.
        selectedPosition = position;
        final BottomSheetDialog dialog = new BottomSheetDialog(requireActivity());
        View viewDialog =  requireActivity().getLayoutInflater().inflate(R.layout.dialog_apply_notification, null);
        ImageView imageView = viewDialog.findViewById(R.id.image_view);
        Glide.with(requireActivity())
                .load(adapter.getWidgetImages().get(position))
                .into(imageView);
        viewDialog.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling the flag here keeps the stored state consistent with the start request
                // sent below.
                AppPreferences.getInstance().putBoolean("ENABLE_WEATHER_NOTIFICATION", true);
                AppPreferences.getInstance().putInt("notification_position", selectedPosition);
                Intent intent = new Intent(requireContext(), WeatherService.class);
                intent.setAction("ACTION_START_NOTIFICATION");
                requireContext().startService(intent);
                // Updates the adapter's marked entry only after the setting is saved and the
                // service is asked to start. Dismissing without applying leaves the previous
                // selection in place.
                adapter.setSelectedPosition(selectedPosition);
                dialog.dismiss();
            }
        });
        dialog.setContentView(viewDialog);
        dialog.show();
    }
}
