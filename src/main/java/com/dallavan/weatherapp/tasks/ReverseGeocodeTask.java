/*
 * Turns a latitude and longitude into a readable place name with the platform Geocoder on a
 * background thread, and records a city name in AppPreferences along the way. The listener gets an
 * ItemWeatherLocation with the given coordinates and that name, which is null when nothing was
 * found, from onPostExecute on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.models.ItemWeatherLocation;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<Double, Void, Void>
{
	private static final String TAG = "b";
	private Context context;
	private ReverseGeocodeListener listener;
	private ItemWeatherLocation location;

	public ReverseGeocodeTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Double... coordinates)
	{
		return geocode(coordinates);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		notifyListener(result);
	}

	protected Void geocode(Double... coordinates)
	{
		// Callers must pass latitude then longitude, as in execute(lat, lon); fewer than two
		// values throw ArrayIndexOutOfBoundsException, and a null value fails on unboxing.
		double lat = coordinates[0];
		double lon = coordinates[1];
		String nameLocation = getPlaceName(context, lat, lon);
		AppLog.logDebug(TAG, "nameLocation=" + nameLocation);
		location = new ItemWeatherLocation(nameLocation, lat, lon);

		return null;
	}

	protected void notifyListener(Void result)
	{
		if (listener != null) {
			listener.onReverseGeocoded(location);
		}
	}

	public ReverseGeocodeTask setListener(ReverseGeocodeListener listener)
	{
		this.listener = listener;
		return this;
	}

	public String getPlaceName(Context context, double lat, double lng) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(lat, lng, 1);
			// Only the first match is used. For example, locality Springfield, no sub-admin area,
			// admin area Ohio and no country gives "Springfield, Ohio, " with the trailing
			// separator kept, and stores Ohio as current_city_name.
			if (addresses != null && !addresses.isEmpty()) {
				StringBuilder stringBuilder = new StringBuilder();
				String currentCityName = "";

				String city = addresses.get(0).getLocality();
				if (!TextUtils.isEmpty(city)) {
					stringBuilder.append(city).append(", ");
				}
				String districtName = addresses.get(0).getSubAdminArea();
				if (!TextUtils.isEmpty(districtName)) {
					stringBuilder.append(districtName).append(", ");
					// current_city_name prefers the sub-admin area, falls back to the admin area,
					// and stays empty when both are empty; the locality is never used for it.
					currentCityName = districtName;
				}
				String adminArea = addresses.get(0).getAdminArea();

				if (!TextUtils.isEmpty(adminArea)) {
					stringBuilder.append(adminArea).append(", ");
					if (currentCityName.isEmpty())
						currentCityName = adminArea;
				}
				String country = addresses.get(0).getCountryName();
				if (!TextUtils.isEmpty(country))
					stringBuilder.append(country);
				AppPreferences.getInstance().putString("current_city_name", currentCityName);
				return stringBuilder.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on IOException or when the geocoder returns no address; in both cases the
		// preference is left unchanged.
		return null;
	}

	// Listener interface
	public interface ReverseGeocodeListener {
		void onReverseGeocoded(ItemWeatherLocation location);
	}
}
