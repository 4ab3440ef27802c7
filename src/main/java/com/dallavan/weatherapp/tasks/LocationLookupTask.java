/*
 * Looks up a location in the background. doInBackground fetches the URL in the ip_api string
 * resource and hands the response to DateTimeUtils.parseLocation. It builds an ItemWeatherLocation
 * from the name and two coordinates returned. onPostExecute then passes that location, or null, to
 * the listener on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class LocationLookupTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "a";
	private Context context;
	private LocationLookupListener listener;
	private String query = "";
	private String apiKey;
	private ItemWeatherLocation location;

	public LocationLookupTask(Context context, String query)
	{
		this.context = context;
		this.apiKey = context.getResources().getString(R.string.api_key);
		this.query = query;
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		return loadLocation(voids);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		notifyListener(result);
	}

	protected Void loadLocation(Void... params)
	{
		String jsonData = NetworkUtils.fetchUrl(context.getResources().getString(R.string.ip_api));
		String[] tokens = DateTimeUtils.parseLocation(jsonData);
		if (tokens == null) {
			location = null;
		}
		else {
			// tokens[0] is the name, tokens[1] the latitude and tokens[2] the longitude; a
			// non-numeric coordinate makes parseDouble throw NumberFormatException, which nothing
			// here catches.
			location = new ItemWeatherLocation(tokens[0], Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]));
		}

		return null;
	}

	protected void notifyListener(Void result)
	{
		if (listener != null) {
			listener.onLocationFound(location);
		}
	}

	/**
	 * Returns this so callers can chain setListener before execute; a listener set after the task
	 * finishes is never called.
	 */
	public LocationLookupTask setListener(LocationLookupListener listener)
	{
		this.listener = listener;
		return this;
	}

	// Listener interface
	public interface LocationLookupListener {
		void onLocationFound(ItemWeatherLocation location);
	}
}
