/*
 * Fetches place suggestions for a search string in the background. The first query is URL-encoded,
 * put into the api_autocomplete string resource, fetched, and parsed by
 * DateTimeUtils.parseSuggestions. The parsed list is the task result, which onPostExecute hands to
 * the listener on the main thread.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.DateTimeUtils;
import com.dallavan.weatherapp.constants.NetworkUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.util.ArrayList;

public class SearchLocationTask extends AsyncTask<String, Void, ArrayList<ItemWeatherLocation>>
{
	private static final String TAG = "c";
	private Context context;
	private SearchResultListener listener;

	public SearchLocationTask(Context context)
	{
		this.context = context;
	}

	@Override
	protected ArrayList<ItemWeatherLocation> doInBackground(String... queries)
	{
		return search(queries);
	}

	@Override
	protected void onPostExecute(ArrayList<ItemWeatherLocation> locations)
	{
		notifyResults(locations);
	}

	protected ArrayList<ItemWeatherLocation> search(String... queries)
	{
		// Only queries[0] is used; Uri.encode percent-escapes it, so for example "New York" is
		// sent as New%20York.
		String query = Uri.encode(queries[ 0 ]);
		String jsonSugs = NetworkUtils.fetchUrl(context.getString(R.string.api_autocomplete, query));
		AppLog.logDebug(TAG, "jsonSugs=" + jsonSugs);
		// Whatever parseSuggestions returns is passed to the listener unchanged.
		return DateTimeUtils.parseSuggestions(jsonSugs);
	}

	protected void notifyResults(ArrayList<ItemWeatherLocation> locations)
	{
		if (listener != null) {
			listener.onResults(locations);
		}
	}

	public SearchLocationTask setListener(SearchResultListener listener)
	{
		this.listener = listener;
		return this;
	}

	public interface SearchResultListener {
		void onResults(ArrayList<ItemWeatherLocation> locations);
	}
}
