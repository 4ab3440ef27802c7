/*
 * Collects stateless helpers plus one piece of shared state, the settings flags. applyOption fills
 * those flags from stored options, and getTimeFormat, convertTemperature and setTemperatureUnit
 * read them on each call. Saved places and the widget snapshot persist as strings through the
 * AppPreferences singleton: places as "name_lat_lon#" text and the widget as JSON. Their readers
 * return an empty result when the singleton or the value is missing. The remaining helpers stand
 * alone: connectivity and location checks, settings and confirm dialogs, fragment and animation
 * helpers, time and temperature parsing, icon-to-drawable mapping and store links.
 */
package com.dallavan.weatherapp.constants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by screens, the service and the widgets: unit/format flags, time and
 * temperature text, icons and backgrounds, saved places, dialogs and small view helpers.
 */
public class WeatherUtils {

    /**
     * Preference keys. The two place keys hold encodeLocations text, and the widget key holds the
     * JSON written by cacheWidget.
     */
    private static final String KEY_LOCATIONS = "EXTRA_WEATHER_LOCATION";
    private static final String KEY_CACHED_LOCATION = "EXTRA_CACHED_LOCATION";
    private static final String KEY_WIDGET = "EXTRA_WEATHER_WIDGET_CACHE";
    // android.provider.Settings is spelled out: the nested Settings class below shadows the name.
    private static final String ACTION_LOCATION_SETTINGS = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    private static final String ACTION_NETWORK_SETTINGS = android.provider.Settings.ACTION_WIRELESS_SETTINGS;

    /**
     * Display flags; defaults match the stored default true of each option (°C, km/h, 24 h).
     */
    public static final class Settings {
        /**
         * celsius is read by convertTemperature and setTemperatureUnit; use24Hour is read by
         * getTimeFormat.
         */
        public boolean celsius = true;
        public boolean use24Hour = true;
        public boolean windInMph = false;
    }

    /**
     * One shared instance for the whole process. It keeps the field defaults until applyOption is
     * called for each stored option.
     */
    public static final Settings settings = new Settings();

    public interface ConfirmDialogListener {
        void onPositiveClick(DialogInterface dialogInterface);

        void onNegativeClick(DialogInterface dialogInterface);
    }

    /**
     * Applies one stored option (stored true = °C / km/h / 24 h).
     */
    public static void applyOption(String key, boolean stored) {
        if ("EXTRA_OPTION_TEMPERATURE".equals(key)) {
            settings.celsius = stored;
        } else if ("EXTRA_OPTION_DISTANCE".equals(key)) {
            // Distance is the only inverted option: stored true means km/h, so windInMph becomes
            // false. Unknown keys change nothing.
            settings.windInMph = !stored;
        } else if ("EXTRA_OPTION_TIME_FORMAT".equals(key)) {
            settings.use24Hour = stored;
        }
    }

    //<editor-fold desc="CONNECTIVITY">
    public static boolean isNetworkAvailable(Context context) {
        // Connected means the active network is up. A null context or a missing
        // ConnectivityManager counts as offline.
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected mobile or Ethernet network returns false here, even though
        // isNetworkAvailable returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * Either the GPS or the network provider being on is enough. An exception from the provider
     * query is treated as location off.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="DIALOGS">
    public static AlertDialog showLocationSettingsDialog(Activity activity, int requestCode) {
        return showSettingsDialog(activity, "Location is off",
                "Turn on location services so the weather of your current place can be shown.",
                ACTION_LOCATION_SETTINGS, requestCode);
    }

    public static AlertDialog showNetworkSettingsDialog(Activity activity, int requestCode) {
        return showSettingsDialog(activity, "No network",
                activity.getString(R.string.please_connect_to_network),
                ACTION_NETWORK_SETTINGS, requestCode);
    }

    /**
     * Builds, shows and returns the dialog, so the caller can keep it or dismiss it.
     */
    private static AlertDialog showSettingsDialog(final Activity activity, String title, String message,
                                                  final String action, final int requestCode) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // startActivityForResult brings the user back to onActivityResult with
                            // requestCode, so the caller can re-check the setting. On a device
                            // without that settings screen, the exception is only logged.
                            activity.startActivityForResult(new Intent(action), requestCode);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * With cancelable false, back-press and outside touches cannot dismiss the dialog, so the user
     * must pick a button. A null listener makes both buttons just close it.
     */
    public static AlertDialog showConfirmDialog(Activity activity, String title, String message,
                                                boolean cancelable, final ConfirmDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onPositiveClick(dialogInterface);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onNegativeClick(dialogInterface);
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    public static void showSnackbar(View view, String text) {
        if (view == null) {
            return;
        }
        // A null view is ignored because Snackbar.make needs a view to find its parent layout.
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }
    //</editor-fold>

    //<editor-fold desc="VIEWS">

    /**
     * Shows the fragment over the main screen and puts it on the back stack. The current fragment
     * (the pager) is hidden, not replaced, so its pages and state survive; findFragmentById(
     * R.id.main_container) then returns the new fragment until back is pressed.
     */
    public static void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Read before the transaction, so whatever fragment is showing right now, including an
        // earlier overlay, is the one hidden.
        Fragment current = fm.findFragmentById(R.id.main_container);
        FragmentTransaction ft = fm.beginTransaction();
        // Using add rather than replace keeps the hidden fragment's view and state. Popping the
        // back stack removes the new fragment and shows the hidden one again.
        ft.add(R.id.main_container, fragment, tag);
        if (current != null) {
            ft.hide(current);
        }
        ft.addToBackStack(tag);
        // commitAllowingStateLoss does not throw after onSaveInstanceState. The transaction can be
        // lost if the activity is then recreated from saved state.
        ft.commitAllowingStateLoss();
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // With no view given, the focused view supplies the window token. With neither, the
        // keyboard is left as it is.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 8 dp at density 2.0 gives 16, and 3 dp at 1.5 gives 4.5,
        // which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Spins the view continuously around its centre until stopAnimation.
     */
    public static void startAnimation(View view) {
        if (view == null) {
            return;
        }
        // Pivot 0.5/0.5 relative to the view itself is its centre. One turn takes 1000 ms and
        // repeats without end; the linear interpolator keeps the speed constant, so each turn
        // joins the next without a visible slowdown.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000L);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    public static void stopAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    /**
     * Scales the view from fromScale to toScale around the relative pivot (0.5 = centre).
     */
    public static void animateZoom(View view, float fromScale, float toScale, float pivot, long durationMs) {
        if (view == null) {
            return;
        }
        // Both axes use the same scale and pivot, so the view grows or shrinks evenly. fillAfter
        // is not set, so the view returns to its normal size when the animation ends.
        ScaleAnimation zoom = new ScaleAnimation(fromScale, toScale, fromScale, toScale,
                Animation.RELATIVE_TO_SELF, pivot, Animation.RELATIVE_TO_SELF, pivot);
        zoom.setDuration(durationMs);
        view.startAnimation(zoom);
    }

    public static void stopRefreshing(SwipeRefreshLayout layout) {
        if (layout != null) {
            layout.setRefreshing(false);
        }
    }
    //</editor-fold>

    //<editor-fold desc="ARRAYS">
    public static boolean contains(int[] array, int value) {
        // Linear scan; a null array contains nothing.
        if (array == null) {
            return false;
        }
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list gives an empty array, never null. Elements are unboxed in list order.
     */
    public static int[] toIntArray(List<Integer> list) {
        if (list == null) {
            return new int[0];
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="SAVED PLACES">

    /**
     * Stores the pager list (index 0 = current place) as "name_lat_lon#" per entry.
     */
    public static void saveLocations(List<ItemWeatherLocation> locations) {
        // With no preferences instance, the save is silently dropped.
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs == null) {
            return;
        }
        // Example: one entry named "Paris" at 48.85, 2.35 is stored as "Paris_48.85_2.35#". An
        // empty or null list stores the empty string.
        prefs.putString(KEY_LOCATIONS, encodeLocations(locations));
    }

    public static List<ItemWeatherLocation> getLocations() {
        AppPreferences prefs = AppPreferences.getInstance();
        // A missing instance or key yields "", which decodes to an empty list.
        return decodeLocations(prefs != null ? prefs.getString(KEY_LOCATIONS, "") : "");
    }

    /**
     * Keeps the last freshly located current place, in the same format as saveLocations.
     */
    public static void cacheLocation(ItemWeatherLocation location) {
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs == null || location == null) {
            return;
        }
        // Wrapped in a one-item list so the same encoder and decoder serve both keys. Each call
        // overwrites the previously cached place.
        List<ItemWeatherLocation> list = new ArrayList<>();
        list.add(location);
        prefs.putString(KEY_CACHED_LOCATION, encodeLocations(list));
    }

    public static List<ItemWeatherLocation> loadCachedLocations() {
        AppPreferences prefs = AppPreferences.getInstance();
        return decodeLocations(prefs != null ? prefs.getString(KEY_CACHED_LOCATION, "") : "");
    }

    private static String encodeLocations(List<ItemWeatherLocation> locations) {
        StringBuilder sb = new StringBuilder();
        if (locations != null) {
            for (ItemWeatherLocation l : locations) {
                if (l == null) {
                    continue;
                }
                // A null name is written as empty, so the entry still has three parts. Coordinates
                // use Java's double-to-string form, which Double.parseDouble reads back.
                String name = l.getName() != null ? l.getName() : "";
                sb.append(name).append("_").append(l.getLatitude()).append("_")
                  .append(l.getLongtitude()).append("#");
            }
        }
        return sb.toString();
    }

    /**
     * Parses "name_lat_lon#..." from the right end of each entry, so a name holding "_" still
     * parses; malformed entries are skipped. Never returns null.
     */
    private static List<ItemWeatherLocation> decodeLocations(String stored) {
        List<ItemWeatherLocation> result = new ArrayList<>();
        if (stored == null || stored.isEmpty()) {
            return result;
        }
        // Splitting on "#" drops the trailing empty piece after the last separator.
        for (String entry : stored.split("#")) {
            int lonSep = entry.lastIndexOf('_');
            // With no underscore, or one only at index 0, there is no room for a second separator
            // before it, so the entry is skipped.
            if (lonSep <= 0) {
                continue;
            }
            // Worked example for "New_York_40.7_-74.0": lonSep is the last "_", before -74.0, and
            // latSep is the one before 40.7. The name "New_York" keeps its own underscore.
            int latSep = entry.lastIndexOf('_', lonSep - 1);
            if (latSep < 0) {
                continue;
            }
            try {
                double lat = Double.parseDouble(entry.substring(latSep + 1, lonSep));
                double lon = Double.parseDouble(entry.substring(lonSep + 1));
                // An empty name, from an entry that starts with "_", is accepted; only unparseable
                // coordinates skip an entry.
                result.add(new ItemWeatherLocation(entry.substring(0, latSep), lat, lon));
            } catch (NumberFormatException e) {
                // skip a malformed entry
            }
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="WIDGET CACHE">
    public static void cacheWidget(ItemWeatherWidget widget) {
        AppPreferences prefs = AppPreferences.getInstance();
        if (prefs == null || widget == null) {
            return;
        }
        // Any exception while building the JSON is logged and the previous cache is left
        // unchanged, because putString runs only after every field is added.
        try {
            JSONObject json = new JSONObject();
            json.put("temp", widget.getTemp());
            json.put("wind", widget.getWind());
            json.put("weatherStatus", widget.getWeatherStatus());
            json.put("weatherIcon", widget.getWeatherIcon());
            json.put("maxTemp", widget.getMaxTemp());
            json.put("minTemp", widget.getMinTemp());
            json.put("time", widget.getTime());
            json.put("date", widget.getDate());
            json.put("name", widget.getName());
            json.put("latitude", widget.getLatitude());
            json.put("longtitude", widget.getLongtitude());
            prefs.putString(KEY_WIDGET, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The widget data last cached, or an empty model (all texts "") when there is none.
     */
    public static ItemWeatherWidget getWeatherWidget() {
        ItemWeatherWidget widget = new ItemWeatherWidget();
        AppPreferences prefs = AppPreferences.getInstance();
        String stored = prefs != null ? prefs.getString(KEY_WIDGET, "") : "";
        if (stored == null || stored.isEmpty()) {
            return widget;
        }
        try {
            // Missing keys fall back to "" for texts and 0 for coordinates, so a partial cache
            // still loads.
            JSONObject json = new JSONObject(stored);
            widget.setTemp(json.optString("temp", ""));
            widget.setWind(json.optString("wind", ""));
            widget.setWeatherStatus(json.optString("weatherStatus", ""));
            widget.setWeatherIcon(json.optString("weatherIcon", ""));
            widget.setMaxTemp(json.optString("maxTemp", ""));
            widget.setMinTemp(json.optString("minTemp", ""));
            widget.setTime(json.optString("time", ""));
            widget.setDate(json.optString("date", ""));
            widget.setName(json.optString("name", ""));
            widget.setLatitude(json.optDouble("latitude", 0));
            widget.setLongtitude(json.optDouble("longtitude", 0));
        } catch (Exception e) {
            e.printStackTrace();
            // Text that is not valid JSON makes the JSONObject constructor throw. The fresh model
            // returned here carries no cached fields.
            return new ItemWeatherWidget();
        }
        return widget;
    }
    //</editor-fold>

    //<editor-fold desc="TIME">

    /**
     * SimpleDateFormat pattern for the widget clocks; the 12-hour one keeps a space before AM/PM.
     */
    public static String getTimeFormat() {
        // The flag is read on every call, so a changed time option applies to the next formatted
        // clock.
        return settings.use24Hour ? "HH:mm" : "h:mm a";
    }

    /**
     * "14:05" -> "2:05 PM", "0:30" -> "12:30 AM"; text that is not H:mm is returned unchanged.
     */
    public static String formatTime(String hhmm) {
        if (hhmm == null) {
            return "";
        }
        // Trimming first lets " 7:05 " parse. Anything but exactly one colon, such as "7:05:30",
        // is returned as given.
        String[] parts = hhmm.trim().split(":");
        if (parts.length != 2) {
            return hhmm;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return hhmm;
            }
            // hour % 12 maps 0 and 12 to 12, as clocks show them: "12:00" gives "12:00 PM" and
            // "0:00" gives "12:00 AM". A minute of 5 is padded to "05".
            int h12 = hour % 12 == 0 ? 12 : hour % 12;
            return h12 + ":" + (minute < 10 ? "0" : "") + minute + (hour < 12 ? " AM" : " PM");
        } catch (NumberFormatException e) {
            return hhmm;
        }
    }

    /**
     * One hour before the given "H:mm" time, as "H:mm" ("7:00" -> "6:00", "0:15" -> "23:15").
     */
    public static String getPreAlertTime(String hhmm) {
        if (hhmm == null) {
            return "";
        }
        String[] parts = hhmm.trim().split(":");
        if (parts.length != 2) {
            return hhmm;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            // Adding 23 before the modulo subtracts one hour without a negative result. Only the
            // hour is parsed; the minute text is carried over as trimmed, so "10:5" gives "9:5".
            return ((hour + 23) % 24) + ":" + parts[1].trim();
        } catch (NumberFormatException e) {
            return hhmm;
        }
    }
    //</editor-fold>

    //<editor-fold desc="TEMPERATURE">

    /**
     * "21.3" -> 21.3; -999 when the text is not a number.
     */
    public static double parseTemperature(String value) {
        try {
            double d = Double.parseDouble(value.trim());
            // "NaN" and "Infinity" parse successfully but are mapped to the same -999 as
            // non-numeric or null text, which throws and lands in the catch.
            return Double.isNaN(d) || Double.isInfinite(d) ? -999 : d;
        } catch (Exception e) {
            return -999;
        }
    }

    /**
     * "21.6" -> 22; -999 when the text is not a number.
     */
    public static int parseInteger(String value) {
        double d = parseTemperature(value);
        // The -999 value passes through unrounded. Otherwise Math.round rounds half up, so "-2.5"
        // gives -2 and "2.5" gives 3.
        return d == -999 ? -999 : (int) Math.round(d);
    }

    /**
     * A Celsius value in the display unit (°F when the Celsius flag is off).
     */
    public static int convertTemperature(int celsius) {
        if (settings.celsius) {
            return celsius;
        }
        // celsius * 9 is integer math, and dividing by 5.0 makes it double: 21 gives 189 / 5.0 =
        // 37.8, plus 32 is 69.8, rounded to 70.
        return (int) Math.round(celsius * 9 / 5.0 + 32);
    }

    /**
     * Writes the unit label ("°C" / "°F") shown beside the bare temperature number.
     */
    public static void setTemperatureUnit(TextView textView) {
        if (textView != null) {
            textView.setText(settings.celsius ? "°C" : "°F");
        }
    }

    /**
     * Master switch of the in-app warning strip.
     */
    public static boolean isWarningEnabled() {
        AppPreferences prefs = AppPreferences.getInstance();
        // true is passed as the default, and a missing preferences instance also gives true.
        return prefs == null || prefs.getBoolean("enable_warning_notification", true);
    }
    //</editor-fold>

    //<editor-fold desc="ICONS">

    /**
     * ".../icons/rain.gif" -> "rain"; null or empty -> "".
     */
    public static String getIconName(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        if (dot > slash) {
            return url.substring(slash + 1, dot);
        }
        return url.substring(slash + 1);
    }

    public static int getBackgroundResource(String iconName) {
        if (iconName == null) {
            return R.drawable.bg_default;
        }
        // Matching is exact and case-sensitive; any unlisted name, including "", gets bg_default.
        switch (iconName) {
            case "clear":
                return R.drawable.bg_clear;
            case "partlycloudy":
            case "mostlycloudy":
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "fog":
                return R.drawable.bg_fog;
            case "chancerain":
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "tstorms":
                return R.drawable.bg_tstorms;
            default:
                return R.drawable.bg_default;
        }
    }

    /**
     * Small icon of the ongoing notification; throws NumberFormatException when temp is not a
     * number (e.g. "--"), which the caller turns into the launcher icon.
     */
    public static int getWeatherIconResource(Context context, String temp) {
        // Only the exception matters here: the parsed value is not used, and every numeric temp
        // gets the same drawable. A null temp throws NullPointerException instead.
        Integer.parseInt(temp.trim());
        return R.drawable.ic_notify_temp;
    }

    /**
     * Shows drawable "ic_" + icon name of the URL, or ic_unknown when there is none.
     */
    public static void loadWeatherIcon(Context context, ImageView imageView, String url) {
        if (context == null || imageView == null) {
            return;
        }
        String name = getIconName(url);
        int id = 0;
        if (!name.isEmpty()) {
            // getIdentifier returns 0 when no drawable of that name, such as "ic_rain", exists,
            // which selects ic_unknown below.
            id = context.getResources().getIdentifier("ic_" + name, "drawable", context.getPackageName());
        }
        imageView.setImageResource(id != 0 ? id : R.drawable.ic_unknown);
    }
    //</editor-fold>

    //<editor-fold desc="STORE">
    public static void rateApp(Activity activity) {
        String pkg = activity.getPackageName();
        openStore(activity, "market://details?id=" + pkg,
                "https://play.google.com/store/apps/details?id=" + pkg);
    }

    /**
     * Store search for the publisher; the query is taken from the application id
     * (second segment, e.g. "com.example.x" -> "example").
     */
    public static void openMoreApps(Activity activity) {
        // The dot is escaped because split takes a regular expression. A package name without dots
        // uses its only segment.
        String[] segments = activity.getPackageName().split("\\.");
        String publisher = segments.length > 1 ? segments[1] : segments[0];
        openStore(activity, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        try {
            // Intent.createChooser shows the app picker every time, even when the user has set a
            // default sharing app.
            activity.startActivity(Intent.createChooser(intent, "Share"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the market: URI in a store app first, then the web URI in a browser. If neither
     * resolves, the exception is logged and nothing opens.
     */
    private static void openStore(Activity activity, String marketUri, String webUri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }
    //</editor-fold>
}
