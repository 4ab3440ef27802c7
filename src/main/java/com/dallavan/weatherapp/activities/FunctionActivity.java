/*
 * Shows one of three settings screens inside a single activity, chosen by the action string of the
 * launching intent, which callers set to one of the ACTION_ constants. Each case replaces whatever
 * is in container_view, so only one fragment is hosted at a time. If the action is null or matches
 * no constant, no fragment is added and the container stays empty. Back presses are first offered
 * to the hosted fragment when it is a BaseFragment, and only otherwise reach the default activity
 * handling.
 */
package com.dallavan.weatherapp.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.dallavan.weatherapp.fragments.BaseFragment;
import com.dallavan.weatherapp.fragments.FeatureSettingFragment;
import com.dallavan.weatherapp.fragments.NotificationSettingFragment;
import com.dallavan.weatherapp.fragments.WidgetTabsFragment;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class FunctionActivity extends AppCompatActivity {
    public static final String ACTION_WIDGET = "function_widget";
    public static final String ACTION_FEATURE_SETTING = "function_feature_setting";
    public static final String ACTION_NOTIFICATION_SETTING = "function_notification_setting";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        String action = getIntent().getAction();
        if(action != null) {
            // A string switch on a null value throws NullPointerException, which is why the null
            // check above must stay in front of it.
            switch (action) {
                case ACTION_WIDGET:
                    getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new WidgetTabsFragment()).commit();
                    break;
                case ACTION_FEATURE_SETTING:

                    getSupportFragmentManager().beginTransaction().replace(R.id.container_view, new FeatureSettingFragment()).commit();
                    break;
                case ACTION_NOTIFICATION_SETTING:
                    // Only the notification screen is built through a factory method, with the
                    // flag set to true; the other two use plain constructors.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container_view, NotificationSettingFragment.newInstance(true)).commit();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Whatever fragment currently occupies container_view is the one that should react to the
        // back press.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_view);
        // A BaseFragment handles back itself through closeFragment and the activity does not
        // finish here; any other fragment, or an empty container, falls through to the default
        // back behaviour.
        if(fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).closeFragment();
        }
        else
            super.onBackPressed();
    }
}
