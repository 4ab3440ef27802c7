/*
 * Lists the available widget styles in a two-column grid and reacts when one is chosen. On Android
 * O and later, if the launcher supports pinning, it asks the launcher to pin the widget class at
 * the chosen position. Otherwise it adds WidgetGuideFragment on the back stack to show how to add
 * a widget by hand.
 */
package com.dallavan.weatherapp.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.weatherapp.adapters.WidgetListAdapter;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.dallavan.weatherapp.widgets.WeatherWidget4x2;
import com.dallavan.weatherapp.widgets.WeatherWidget4x3;
import com.dallavan.weatherapp.widgets.WeatherWidget4x4;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg1;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg2;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class WidgetListFragment2 extends Fragment implements WidgetListAdapter.OnWidgetSelectedListener {
    /**
     * A selected position indexes this array directly, so the adapter's item order has to match
     * this order.
     */
    private Class<?>[] widgetClasses = {
            WeatherWidget4x1.class,
            WeatherWidget4x2.class,
            WeatherWidgetHourly.class,
            WeatherWidgetDaily.class,
            WeatherWidget4x3.class,
            WeatherWidget4x4.class,
            WeatherWidgetBg1.class,
            WeatherWidgetBg2.class,
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_widgets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WidgetListAdapter adapter = new WidgetListAdapter(getActivity(), this);

        RecyclerView recyclerView = view.findViewById(R.id.rv_widgets);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onWidgetSelected(int position) {
        // Pinning needs API 26 and launcher support; an empty options bundle and a null callback
        // mean no result is reported back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName componentName = new ComponentName(requireActivity(), widgetClasses[position]);
                appWidgetManager.requestPinAppWidget(componentName, new Bundle(), null);
                return;
            }
        }
        // Without pinning, the guide goes over container_view and onto the back stack, so back or
        // its close button returns here.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container_view, new WidgetGuideFragment())
                .addToBackStack(null)
                .commit();
    }
}
