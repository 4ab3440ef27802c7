package com.dallavan.weatherapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.SplashActivity;
import com.dallavan.weatherapp.constants.FileUtils;
import com.dallavan.weatherapp.services.WeatherService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part of a run: what Android and a user do around the app (the service the
 * activity starts and binds, the permission grant, Play services' own dialog), and waiting
 * for the app's background work. The web-services stand-in must be running.
 */
public final class AppHarness {
    public static WeatherService service;

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates WeatherService as Android would and lets bindService reach it. */
    public static WeatherService createService() {
        routeWidgetUpdates();
        service = Robolectric.buildService(WeatherService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), WeatherService.class), service.onBind(null));
        return service;
    }

    /**
     * Android hands a widget update that names a provider to that provider alone; this host hands
     * it to every provider whose filter has the action. The manifest's providers are taken off and
     * one receiver passes each update on as Android does (one without a component goes to all).
     */
    private static void routeWidgetUpdates() {
        final List<ShadowApplication.Wrapper> providers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider) {
                providers.add(w);
                w.context.unregisterReceiver(w.broadcastReceiver);
            }
        }
        if (providers.isEmpty()) {
            return;
        }
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ComponentName target = intent.getComponent();
                for (ShadowApplication.Wrapper w : providers) {
                    if (target == null ? w.intentFilter.hasAction(intent.getAction())
                            : target.getClassName().equals(w.broadcastReceiver.getClass().getName())) {
                        w.broadcastReceiver.onReceive(context, intent);
                    }
                }
            }
        }, new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }

    /** Starts the app from its launcher activity, with location granted, through to MainActivity. */
    public static ActivityController<MainActivity> launch() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        createService();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        cancelPlayServicesDialog(main.get());
        return main;
    }

    /** No Play services app on this host: its error dialog is cancelled as a user would. */
    public static void cancelPlayServicesDialog(final FragmentActivity activity) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog");
                if (f == null) {
                    return false;
                }
                ((DialogFragment) f).getDialog().cancel();
                return true;
            }
        });
        idle();
    }

    /** Hands the service the intents that the app started it with. */
    public static void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service != null && WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the service's starts until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last activity the app started, after draining the others. */
    public static Intent lastStartedActivity() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** The weather the app cached for the current place (tab 0), once the file exists. */
    public static JSONObject cachedWeather() throws Exception {
        final File file = new File(app().getCacheDir(), "LoadWeatherInfoAsync.json");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.exists();
            }
        });
        return new JSONObject(FileUtils.readFile(file.getPath()));
    }

    /** The current temperature in that weather, as the app shows it (whole degrees C). */
    public static int cachedTemp() throws Exception {
        return (int) Double.parseDouble(cachedWeather().getJSONObject("current_observation").getString("temp_c"));
    }

    /** Waits until the view's text is set and no longer the "--" placeholder. */
    public static String waitForText(final View root, final int id) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tv = root.findViewById(id);
                return tv != null && tv.getText().length() > 0 && !"--".contentEquals(tv.getText());
            }
        });
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
