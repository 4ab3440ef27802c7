package com.dallavan.weatherapp.adapters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dallavan.weatherapp.fragments.WeatherDetailFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;

import java.util.List;

/**
 * One WeatherDetailFragment page per place of the shared list (mutated in place by the caller).
 * Every notifyDataSetChanged rebuilds all pages, so each page's index and place match the list
 * after places are added or removed. getFragment returns the live page of a position or null.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private final List<ItemWeatherLocation> locations;
    private final SparseArray<WeatherDetailFragment> fragments = new SparseArray<>();
    /** The page made by the getItem call inside the current instantiateItem, if any. */
    private Fragment createdPage = null;

    public WeatherPagerAdapter(FragmentManager fm, List<ItemWeatherLocation> locations) {
        super(fm);
        this.locations = locations;
    }

    @Override
    public Fragment getItem(int position) {
        WeatherDetailFragment fragment = new WeatherDetailFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_TAB_INDEX", position);
        args.putParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION", locations.get(position));
        fragment.setArguments(args);
        createdPage = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return locations == null ? 0 : locations.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        createdPage = null;
        Object page = super.instantiateItem(container, position);
        if (page == createdPage) {
            // A new page starts from its arguments, not from the state saved by the page that
            // held this position before the list changed (it may be another place).
            createdPage.setInitialSavedState(null);
        }
        createdPage = null;
        if (page instanceof WeatherDetailFragment) {
            fragments.put(position, (WeatherDetailFragment) page);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (fragments.get(position) == object) {
            fragments.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    public WeatherDetailFragment getFragment(int position) {
        return fragments.get(position);
    }
}
