/*
 * Runs the app's main screen: a navigation drawer around a pager fragment of weather pages, backed
 * by a weather service that is both started and bound. onCreate registers the network receiver and
 * then either asks for fine location permission or calls startServices at once;
 * onPermissionGranted reaches startServices later if permission was pending. startServices builds
 * the views, starts and binds the service, prepares a location settings check, runs
 * requestLocation and registers a time tick receiver. Drawer items, unit toggles and the lock
 * screen switch store choices in AppPreferences and refresh the pages and home screen widgets.
 */
package com.dallavan.weatherapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dallavan.core.AppDialogs;
import com.dallavan.core.CoreHelper;
import com.dallavan.core.CoreInitializer;
import com.dallavan.core.ExitAdDialog;
import com.dallavan.core.ExitCallback;
import com.dallavan.weatherapp.activities.FunctionActivity;
import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.constants.AdsHelper;
import com.dallavan.weatherapp.constants.AppLog;
import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.LanguageResolver;
import com.dallavan.weatherapp.constants.PermissionHelper;
import com.dallavan.weatherapp.constants.PromoDialog;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.dallavan.weatherapp.fragments.WeatherDetailsFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.widgets.WeatherWidget4x1;
import com.dallavan.weatherapp.widgets.WeatherWidget4x2;
import com.dallavan.weatherapp.widgets.WeatherWidget4x3;
import com.dallavan.weatherapp.widgets.WeatherWidget4x4;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg1;
import com.dallavan.weatherapp.widgets.WeatherWidgetBg2;
import com.dallavan.weatherapp.widgets.WeatherWidgetDaily;
import com.dallavan.weatherapp.widgets.WeatherWidgetHourly;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PermissionHelper.PermissionCallback {
    public static final int REQUEST_CODE_BASE = 1100;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes sit near REQUEST_CODE_BASE but must stay distinct from the codes 116,
     * 117 and 258 used with dialogs and the location editor, since onActivityResult dispatches on
     * them alone.
     */
    private static final int REQUEST_CODE_SETTINGS = 1000 + 122;
    private static final int REQUEST_CODE_OVERLAY = 1000 + 123;
    private static final int REQUEST_CODE_FEATURE_SETTINGS = 1000 + 124;
    /**
     * Code 1125 returns from the location settings resolution dialog; onActivityResult starts the
     * location service on it whatever the resultCode.
     */
    private static final int REQUEST_CODE_LOCATION_RESOLUTION = 1000 + 125;

    /**
     * Kept as a field so permission callbacks and onActivityResult can set its checked state after
     * the user leaves the switch's listener.
     */
    private SwitchCompat lockScreenSwitch;
    /**
     * Stays null until startServices runs setupViews, which happens only once fine location
     * permission is held.
     */
    private WeatherPagerFragment homeFragment;
    /**
     * The two badges stay visible until the matching drawer item is first tapped, which clears the
     * stored flag for good.
     */
    private View prepareBadge;
    private View widgetBadge;

    /**
     * Created only in startServices, so it is still null in onDestroy if permission was never
     * granted.
     */
    private BroadcastReceiver timeTickReceiver;
    private BroadcastReceiver networkReceiver;
    /**
     * Both dialogs are kept so the network receiver can dismiss or replace them when connectivity
     * changes.
     */
    private AlertDialog networkSettingsDialog;
    private AlertDialog locationSettingsDialog;
    private ImageView backgroundImage;
    /**
     * Set in onServiceConnected and reset on disconnect, so every caller must allow for null,
     * including the time before binding completes.
     */
    private WeatherService weatherService = null;
    /**
     * Holds bindService's return value.
     */
    private boolean serviceBound = false;
    private DrawerLayout drawerLayout;

    private CoreHelper coreHelper = null;

    /**
     * Built in onCreate; showInterstitial shows it from onBackPressed, and its exit callback
     * finishes the activity.
     */
    private ExitAdDialog adManager;
    /**
     * Both are built in startServices and used by requestLocation, which must not run before them.
     */
    private SettingsClient locationClient;
    private LocationSettingsRequest locationSettingsRequest;

    @Override
    protected void onDestroy() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        // Marks the activity as gone; onCreate writes false to the same key.
        AppPreferences.getInstance().putBoolean("EXTRA_APP_KILLED", true);
        // Unbinds whenever startServices bound, even if the connection never completed or was lost.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        // The network receiver is registered unconditionally in onCreate, so it is unregistered
        // here without a check.
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    /**
     * Binding lets the activity call the service directly once the local binder arrives; it works
     * alongside the started state set up in startServices.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            weatherService = ((WeatherService.LocalBinder) binder).getService();

            // Asks the service to refresh tab 0 as soon as the binder is available.
            weatherService.notifyTabChanged(0);
            AppLog.logDebug("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.logDebug("onServiceDisconnected");
            weatherService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registers the shared dialog helper with a callback that ends this activity.
        AppDialogs.init(this, new ExitCallback() {
            @Override
            public void onExit() {
                finish();
            }
        });

        // The exit dialog takes its native ad unit id from resources and finishes the activity
        // when the user confirms leaving.
        adManager = new ExitAdDialog.Builder(this, getString(R.string.admob_native_id), new ExitCallback() {
            @Override
            public void onExit() {
                finish();
            }
        }).setShowAd(true).build();
        // Registered before the permission check, so connectivity toasts and dialogs work even
        // while location permission is still pending.
        registerNetworkReceiver();

        CoreInitializer.init(getApplicationContext());

        AppPreferences.getInstance().putBoolean("EXTRA_APP_KILLED", false);

        applyStatusBarPadding();

        // Without fine location, all UI and service setup waits: onPermissionGranted with
        // REQUEST_LOCATION calls startServices.
        if (!(PermissionHelper.hasPermissions(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
            PermissionHelper.requestLocationPermission(this, this);
        } else {
            startServices();
        }
    }


    /**
     * Order matters here: setupViews must create homeFragment before requestLocation, which
     * scrolls it, and the settings client must exist before requestLocation uses it.
     */
    private void startServices() {

        LanguageResolver.init(getApplicationContext());

        setupViews();

        clearState();

        Intent serviceIntent = new Intent(this, WeatherService.class);
        serviceIntent.setAction("UNKNOWN");
        // Starting the service as well as binding keeps it alive by its own lifecycle after
        // unbindService in onDestroy.
        startService(serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // init location service

        LocationServices.getFusedLocationProviderClient(this);
        locationClient = LocationServices.getSettingsClient(this);
        // High accuracy is what the settings check tests the device against; if settings fall
        // short, the check fails with a resolvable status.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        requestLocation();

        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the pager is refreshed each minute; when another fragment fills the
                // container, the tick does nothing.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_container);
                if (fragment instanceof WeatherPagerFragment) {
                    ((WeatherPagerFragment) fragment).refreshCurrentPage();
                }
            }
        };

        // Time tick broadcasts can only be received by a receiver registered at runtime, so this
        // cannot move to the manifest.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void registerNetworkReceiver() {
        // Connectivity broadcasts are sticky, so this receiver also fires right after registration
        // with the current state and shows one of the toasts at launch.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.logDebug("onReceive NetworkChangeReceiver");
                if (WeatherUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, getString(R.string.network_connected), Toast.LENGTH_SHORT).show();
                    if (networkSettingsDialog != null) {
                        networkSettingsDialog.dismiss();
                    }

                    // refreshWeather swallows the failure if the service is not bound yet.
                    refreshWeather();

                    // Once back online with location still off, any open location dialog is
                    // dismissed first so only one is shown.
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this) && !WeatherUtils.isLocationEnabled(MainActivity.this)) {
                        if (locationSettingsDialog != null) locationSettingsDialog.dismiss();
                        locationSettingsDialog = WeatherUtils.showLocationSettingsDialog(MainActivity.this, WeatherConstants.REQUEST_LOCATION_SETTINGS);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.network), Toast.LENGTH_SHORT).show();
                }

            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    private void applyStatusBarPadding() {
        // The translucent status bar lets content draw under it, so the 24 dp top padding keeps
        // both the weather content and the drawer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout content = findViewById(R.id.parent_content_weather);

            int height = WeatherUtils.dpToPx(this, 24);
            content.setPadding(0, height, 0, 0);

            LinearLayout navigationbar = findViewById(R.id.parent_navigationbar);

            navigationbar.setPadding(0, height, 0, 0);
        }
    }

    private void setupViews() {
        backgroundImage = findViewById(R.id.img_bg_weather);

        homeFragment = new WeatherPagerFragment();

        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss does not throw if the activity state was already saved; the
        // transaction can then be lost on restore.
        fm.beginTransaction()
          .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left)
          .replace(R.id.main_container, homeFragment)
          .commitAllowingStateLoss();

        prepareBadge = findViewById(R.id.text_new_prepare);
        widgetBadge = findViewById(R.id.text_new_widget);

        // Flags default to true, so badges show on first run until onClick writes false.
        if (AppPreferences.getInstance().getBoolean("new_warning_feature", true)) {
            prepareBadge.setVisibility(View.VISIBLE);
        }

        if (AppPreferences.getInstance().getBoolean("new_widget_feature", true)) {
            widgetBadge.setVisibility(View.VISIBLE);
        }

        drawerLayout = findViewById(R.id.drawer);
        setupNavigation();
    }

    private void setupNavigation() {
        final ViewGroup nav = findViewById(R.id.navigation_view);
        nav.findViewById(R.id.nav_home).setOnClickListener(this);
        nav.findViewById(R.id.nav_location).setOnClickListener(this);
        nav.findViewById(R.id.nav_remove_ads).setOnClickListener(this);
        nav.findViewById(R.id.nav_prepare).setOnClickListener(this);
        nav.findViewById(R.id.nav_widget).setOnClickListener(this);
        nav.findViewById(R.id.nav_notification).setOnClickListener(this);
        setupLockScreenSwitch(nav);
        setupToggleButtons(nav);
        nav.findViewById(R.id.nav_rate).setOnClickListener(this);
        nav.findViewById(R.id.nav_more_apps).setOnClickListener(this);
        nav.findViewById(R.id.nav_share).setOnClickListener(this);
    }

    private void setupToggleButtons(ViewGroup nav) {
        // Toggles and preference keys are paired by array index, so both arrays must keep the same
        // order and length.
        ToggleButton[] toggles = new ToggleButton[]{
                nav.findViewById(R.id.toggle_temperature), nav.findViewById(R.id.toggle_distance),
                nav.findViewById(R.id.toggle_time)};

        String[] keys = new String[]{"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE",
                "EXTRA_OPTION_TIME_FORMAT"};

        for (int i = 0; i < toggles.length; i++) {
            bindToggle(toggles[i], keys[i]);
        }
    }

    private void bindToggle(ToggleButton toggle, final String key) {
        // A stored true means the toggle is shown unchecked: with the default true for
        // EXTRA_OPTION_TEMPERATURE, the toggle starts unchecked. applyOption runs at setup so the
        // stored choice is in effect before pages render.
        boolean value = AppPreferences.getInstance().getBoolean(key, true);
        WeatherUtils.applyOption(key, value);
        toggle.setChecked(!value);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "6 onCheckedChanged=" + !isChecked);
                // The inversion is kept here too: checking the toggle stores false.
                AppPreferences.getInstance().putBoolean(key, !isChecked);
                WeatherUtils.applyOption(key, !isChecked);
                // Pages and widgets are redrawn so the new unit or format shows everywhere at
                // once.
                homeFragment.refreshAll();
                refreshWidgets();

                if (System.currentTimeMillis() % 2 == 0) {
                    refreshHome();
                }
            }
        });
    }

    /**
     * Each widget class is paired with its own layout; a new widget type has to be added here to
     * follow option changes.
     */
    private void refreshWidgets() {
        updateWidget(WeatherWidget4x1.class, R.layout.weather_widget_4x1);
        updateWidget(WeatherWidget4x2.class, R.layout.weather_widget_4x2);
        updateWidget(WeatherWidget4x3.class, R.layout.weather_widget_4x3);
        updateWidget(WeatherWidget4x4.class, R.layout.weather_widget_4x4);
        updateWidget(WeatherWidgetHourly.class, R.layout.weather_widget_hourly);
        updateWidget(WeatherWidgetDaily.class, R.layout.weather_widget_daily);
        updateWidget(WeatherWidgetBg2.class, R.layout.weather_widget_bg_2);
        updateWidget(WeatherWidgetBg1.class, R.layout.weather_widget_bg_1);
    }

    /**
     * Does nothing when no instance of the widget is placed. Otherwise it pushes a fresh
     * RemoteViews of the layout to every instance, then broadcasts an update with the ids so the
     * provider fills in data.
     */
    private void updateWidget(Class<?> cls, int layoutId) {
        int[] ids =
                AppWidgetManager.getInstance(MainActivity.this).getAppWidgetIds(new ComponentName(this, cls));
        if (ids.length > 0) {
            RemoteViews view = new RemoteViews(getPackageName(), layoutId);
            ComponentName thisWidget = new ComponentName(this, cls);
            AppWidgetManager.getInstance(MainActivity.this).updateAppWidget(thisWidget, view);
            Intent intent = new Intent(this, cls);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(intent);
        }
    }


    /**
     * Turning the switch on needs overlay permission and then phone state permission on Android M
     * and later; below M, and when turning off, the choice is stored directly.
     */
    private void setupLockScreenSwitch(ViewGroup nav) {
        lockScreenSwitch = nav.findViewById(R.id.switch_lockscreen);
        boolean checkLockScreen = AppPreferences.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false);
        AppLog.logDebug(TAG, "checkLockScreen=" + checkLockScreen);
        lockScreenSwitch.setChecked(checkLockScreen);
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "1 onCheckedChanged=" + isChecked);
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !Settings.canDrawOverlays(MainActivity.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                               Uri.parse("package:" + getPackageName()));
                    // The switch stays checked while the settings screen is open; onActivityResult
                    // sets its final state.
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                } else if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                           Settings.canDrawOverlays(MainActivity.this)) {
                    if (!(PermissionHelper.hasPermissions(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))) {
                        PermissionHelper.requestPhoneStatePermission(MainActivity.this, MainActivity.this);
                        // setChecked(false) calls this listener again with false, which falls into
                        // the last branch and stores false; onPermissionGranted later checks it
                        // and stores true.
                        lockScreenSwitch.setChecked(false);
                    } else {
                        AppPreferences.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);
                    }
                } else {
                    AppPreferences.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);
                }
            }
        });

    }

    private void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Three outcomes: with network and location on, check the device location settings; with
     * network only, ask the user to enable location; with no network, ask for network settings.
     */
    public void requestLocation() {
        if (WeatherUtils.isNetworkAvailable(this) && WeatherUtils.isLocationEnabled(this)) {
            locationClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(this,
                                                                         new OnSuccessListener<LocationSettingsResponse>() {
                                                                             @SuppressLint("MissingPermission")
                                                                             @Override
                                                                             public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                                                                                 startLocationService();
                                                                             }
                                                                         }).addOnFailureListener(this, new OnFailureListener() {
                @SuppressLint("MissingPermission")
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Assumes every failure from the settings check is an ApiException.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // Opens the system dialog to change settings; its result comes
                                // back to onActivityResult with REQUEST_CODE_LOCATION_RESOLUTION.
                                rae.startResolutionForResult(MainActivity.this, REQUEST_CODE_LOCATION_RESOLUTION);
                            } catch (IntentSender.SendIntentException sie) {
                            } catch (ClassCastException cce) {
                            }
                            break;
                        default:
                            // Any other status still starts the location service, so only a
                            // resolvable failure waits for the user.
                            startLocationService();
                            break;
                    }
                }
            });

            // Runs right after the check is scheduled, before its listeners fire.
            homeFragment.scrollToFirstPage(false);
        } else if (WeatherUtils.isNetworkAvailable(this)) {
            locationSettingsDialog = WeatherUtils.showLocationSettingsDialog(this, WeatherConstants.REQUEST_LOCATION_SETTINGS);
        } else {
            networkSettingsDialog = WeatherUtils.showNetworkSettingsDialog(this, WeatherConstants.REQUEST_NETWORK_SETTINGS);
        }
    }

    /**
     * Sends the location update action for tab 0 to the started service and, when bound, also
     * tells it directly to refresh that tab.
     */
    private void startLocationService() {
        Intent serviceIntent = new Intent(this, WeatherService.class);
        serviceIntent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        serviceIntent.putExtra("tab_index", 0);
        startService(serviceIntent);

        // the service may not be bound yet
        if (weatherService != null) {
            weatherService.notifyTabChanged(0);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        AppLog.logDebug(TAG, "curFrag=" + curFrag);

        // Back first closes an open drawer; on any fragment other than the details page it shows
        // the exit dialog instead of leaving.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!(curFrag instanceof WeatherDetailsFragment)) {
            showInterstitial();
        } else {
            // On the details page the default back handling runs first, then one of two prompts is
            // picked by whether the current millisecond count is even or odd.
            super.onBackPressed();
            if (System.currentTimeMillis() % 2 == 0) {
                AppDialogs.showRateDialog(this,
                                      "com.weatherteam.rainy.forecast.radar.widgets.pro", 3);
            } else {
                PromoDialog.showInstallPrompt(this);
            }
        }

    }

    private void showInterstitial() {
        adManager.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The overlay screen returns no useful resultCode, so the permission is checked again
        // here.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    /**
                     * You have permission
                     */
                    if (!(PermissionHelper.hasPermissions(getApplicationContext(), Manifest.permission.READ_PHONE_STATE))) {
                        PermissionHelper.requestPhoneStatePermission(MainActivity.this, MainActivity.this);
                        // As in the switch listener, phone state permission is requested and the
                        // switch stays off until it is granted.
                        lockScreenSwitch.setChecked(false);
                    } else {
                        lockScreenSwitch.setChecked(true);
                        AppPreferences.getInstance()
                                      .putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
                    }
                } else {
                    /**
                     * Permission is not available
                     */
                    lockScreenSwitch.setChecked(false);
                    Toast.makeText(this, "Draw over other app permission not available. App won't work without permission. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == WeatherConstants.REQUEST_LOCATION_SETTINGS) {
            // homeFragment is still null while the location permission is pending.
            if (homeFragment != null) homeFragment.scrollToFirstPage(false);
        } else if (requestCode == WeatherConstants.REQUEST_EDIT_LOCATION) {
            // Only an OK result carries a chosen location; cancelling the editor changes nothing.
            if (resultCode == RESULT_OK) {
                handleLocationResult(data);
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_RESOLUTION) {
            startLocationService();
        }
    }

    private void handleExtras(Bundle extras) {
    }

    private void refreshWeather() {
        try {
            // Exceptions are caught so a call before binding, when weatherService is null, only
            // logs a stack trace.
            weatherService.notifyTabChanged(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleLocationResult(Intent data) {
        // -1 is the default when the editor returned no position; no scroll happens then.
        int position = data.getIntExtra("EXTRA_LOCATION_POS", -1);
        if (position != -1) {

            homeFragment.scrollToPage(position);
        }

    }

    public ImageView getBackgroundImage() {
        return backgroundImage;
    }

    public WeatherService getWeatherService() {
        return weatherService;
    }

    private void clearState() {}

    private void checkPermissions() {
        if (!WeatherUtils.isNetworkAvailable(this)) {
            WeatherUtils.showNetworkSettingsDialog(this, WeatherConstants.REQUEST_NETWORK_SETTINGS);
        } else if (!WeatherUtils.isLocationEnabled(this)) {
            locationSettingsDialog = WeatherUtils.showLocationSettingsDialog(this, WeatherConstants.REQUEST_LOCATION_SETTINGS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activity's intent is not replaced on new intents here, so this sees the launching
        // intent's extras.
        if (getIntent() != null) {
            handleExtras(getIntent().getExtras());
        }

        // Each resume asks the service for a location update; unlike startLocationService it sends
        // no tab_index extra.
        Intent serviceIntent = new Intent(this, WeatherService.class);
        serviceIntent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        startService(serviceIntent);
    }

    public void refreshHome() {
    }

    @Override
    public void onClick(View v) {
        final AppPreferences pref = AppPreferences.getInstance();
        // Every drawer item except remove ads closes the drawer after its action.
        switch (v.getId()) {
            case R.id.nav_home:
                homeFragment.scrollToFirstPage(true);
                closeDrawer();
                break;
            case R.id.nav_location:
                Intent intent = new Intent(MainActivity.this, WEditLocationActivity.class);
                // The editor gets the pager's current locations; a chosen position comes back
                // through handleLocationResult.
                intent.putParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION",
                                                   homeFragment.getLocations());
                startActivityForResult(intent, WeatherConstants.REQUEST_EDIT_LOCATION);

                closeDrawer();
                refreshHome();
                break;
            case R.id.nav_remove_ads:
                AdsHelper.removeAds(getApplicationContext());
                break;
            case R.id.nav_prepare:
                // The first tap on this item clears its new feature badge and flag; later taps
                // skip this block.
                if (pref.getBoolean("new_warning_feature", true)) {
                    pref.putBoolean("new_warning_feature", false);
                    prepareBadge.setVisibility(View.GONE);
                }

                intent = new Intent(MainActivity.this, FunctionActivity.class);
                intent.setAction("function_feature_setting");
                startActivityForResult(intent, REQUEST_CODE_FEATURE_SETTINGS);
                drawerLayout.closeDrawers();
                refreshHome();
                break;
            case R.id.nav_widget:
                if (pref.getBoolean("new_widget_feature", true)) {
                    pref.putBoolean("new_widget_feature", false);
                    widgetBadge.setVisibility(View.GONE);
                }

                intent = new Intent(MainActivity.this, FunctionActivity.class);
                intent.setAction("function_widget");
                startActivity(intent);
                drawerLayout.closeDrawers();
                refreshHome();
                break;
            case R.id.nav_notification:
                intent = new Intent(MainActivity.this, FunctionActivity.class);
                intent.setAction("function_notification_setting");
                startActivity(intent);
                drawerLayout.closeDrawers();
                refreshHome();
                break;
            case R.id.nav_rate:
                WeatherUtils.rateApp(this);
                closeDrawer();
                break;
            case R.id.nav_more_apps:
                WeatherUtils.openMoreApps(this);
                closeDrawer();
                break;
            case R.id.nav_share:
                WeatherUtils.shareApp(this);
                closeDrawer();
                break;

            default:
                break;
        }
    }

    public void openDrawer() {
        // Does nothing before setupViews assigns drawerLayout or when the drawer is already open.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public int getCurrentIndex() {
        // Needs homeFragment, so it must not be called before startServices has run.
        return homeFragment.getCurrentPage();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            // Completes the lock screen flow started in the switch listener or onActivityResult;
            // setChecked(true) runs the listener, which also stores true once both permissions are
            // held.
            case PermissionHelper.REQUEST_PHONE_STATE:
                lockScreenSwitch.setChecked(true);
                AppPreferences.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
                break;

            case PermissionHelper.REQUEST_LOCATION:
                // Runs the setup that onCreate deferred while fine location permission was
                // missing.
                startServices();
                break;

            default:
                break;
        }
    }
}
