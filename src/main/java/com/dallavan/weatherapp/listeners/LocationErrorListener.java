package com.dallavan.weatherapp.listeners;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

/**
 * The store of saved places (the main pager): the location editor adds to it and removes from it.
 */
public interface LocationErrorListener {

    void addLocation(ItemWeatherLocation location);

    /**
     * Positions are indices into the list as it was before the removal.
     */
    void removeLocations(int... positions);
}
