/*
 * Lets the user configure four weather alert rules: umbrella, coat, high temperature and low
 * temperature. Each rule has an on/off radio button and a threshold seek bar, and both are read
 * from and written to the shared AppPreferences instance. Three of the seek bars store a
 * temperature shifted by its range minimum, so each read, label and save applies the matching
 * offset. Radio clicks come back through onClick, which calls a toggle that flips the stored flag
 * and then redraws the button. A toolbar menu item stacks the notification settings screen on top
 * of this one.
 */
package com.dallavan.weatherapp.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.constants.WeatherConstants;
import com.dallavan.weatherapp.constants.WeatherUtils;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class FeatureSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Obtained in onViewCreated before initViews runs, because initViews and every listener it
     * attaches read and write through this reference.
     */
    private AppPreferences settings;

    private RadioButton umbrellaRadio;
    private TextView umbrellaValue;
    private RadioButton coatRadio;
    private TextView coatTempValue;
    private RadioButton highTempRadio;
    private TextView highTempValue;
    private RadioButton lowTempRadio;
    private TextView lowTempValue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feature_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before initViews, since initViews reads stored values immediately.
        settings = AppPreferences.getInstance();
        initViews(view);
    }

    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        //Init toolbar
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the whole host activity rather than popping a fragment.
                requireActivity().finish();
            }
        });
        //init menu
        toolbar.inflateMenu(R.menu.menu_feature_setting);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The notification screen is created with isStandalone false, so its own back
                // action pops this transaction off the back stack instead of finishing the
                // activity.
                if (item.getItemId() == R.id.action_notification){
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container_view, NotificationSettingFragment.newInstance(false))
                            .addToBackStack(null)
                            .commit();
                }
                // Returns false even when the item was handled, so the click is reported as not
                // consumed.
                return false;
            }
        });
        // Init Umbrella
        umbrellaRadio = view.findViewById(R.id.enable_umbrella);
        SeekBar sbUmbrella = view.findViewById(R.id.sb_umbrella);
        umbrellaValue = view.findViewById(R.id.value_umbrella);
        // Init Coat
        coatRadio = view.findViewById(R.id.enable_coat);
        SeekBar sbCoat = view.findViewById(R.id.sb_coat);
        coatTempValue = view.findViewById(R.id.value_coat_temp);
        // Init High Temp
        highTempRadio = view.findViewById(R.id.enable_high_temp);
        SeekBar sbHighTemp = view.findViewById(R.id.sb_high_temp);
        highTempValue = view.findViewById(R.id.value_high_temp);
        // Init low Temp
        lowTempRadio = view.findViewById(R.id.enable_low_temp);
        SeekBar sbLowTemp = view.findViewById(R.id.sb_low_temp);
        lowTempValue = view.findViewById(R.id.value_low_temp);

        // All four radios share this fragment's onClick, which routes by view id.
        umbrellaRadio.setOnClickListener(this);
        coatRadio.setOnClickListener(this);
        highTempRadio.setOnClickListener(this);
        lowTempRadio.setOnClickListener(this);

        // init data; seek bar progress is the value shifted by the range minimum
        umbrellaRadio.setChecked(settings.getBoolean("enable_umbrella", true));
        coatRadio.setChecked(settings.getBoolean("enable_coat", true));
        highTempRadio.setChecked(settings.getBoolean("enable_high_temp", true));
        lowTempRadio.setChecked(settings.getBoolean("enable_low_temp", true));
        // The umbrella bar has no offset: the stored percentage is the progress itself, with a
        // default of 50.
        sbUmbrella.setProgress(settings.getInt("value_umbrella", 50));
        // Coat progress is the temperature plus 1, matching the -1 to 32 labels. For example, the
        // default 16 becomes progress 17.
        sbCoat.setProgress(settings.getInt("value_coat_temp", 16)
                + 1);
        // High-temperature progress is the temperature minus 30, matching the 30 to 50 labels. For
        // example, the default 35 becomes progress 5.
        sbHighTemp.setProgress(settings.getInt("value_high_temp", WeatherConstants.DEFAULT_HIGH_TEMP)
                - 30);
        // Low-temperature progress is the temperature plus 20, matching the -20 to 20 labels. For
        // example, the default 0 becomes progress 20.
        sbLowTemp.setProgress(settings.getInt("value_low_temp", 0)
                + 20);

        // The change listeners are attached only after these initial setProgress calls, so the
        // temperature labels must be filled in here. Each label undoes its offset; for example,
        // progress 20 goes back to 0 before conversion.
        umbrellaValue.setText(sbUmbrella.getProgress()+ "%");
        lowTempValue.setText(WeatherUtils.convertTemperature(sbLowTemp.getProgress()-20)+"°");
        coatTempValue.setText(WeatherUtils.convertTemperature(sbCoat.getProgress()-1)+"°");
        highTempValue.setText(WeatherUtils.convertTemperature(sbHighTemp.getProgress()+30)+"°");

        ((TextView) view.findViewById(R.id.min_coat_temp))
                .setText(WeatherUtils.convertTemperature(-1)+"°");
        ((TextView) view.findViewById(R.id.max_coat_temp))
                .setText(WeatherUtils.convertTemperature(32)+"°");
        ((TextView) view.findViewById(R.id.min_high_temp))
                .setText(WeatherUtils.convertTemperature(30)+"°");
        ((TextView) view.findViewById(R.id.max_high_temp))
                .setText(WeatherUtils.convertTemperature(50)+"°");
        ((TextView) view.findViewById(R.id.min_low_temp))
                .setText(WeatherUtils.convertTemperature(-20)+"°");
        ((TextView) view.findViewById(R.id.max_low_temp))
                .setText(WeatherUtils.convertTemperature(20)+"°");

        // Attached after the initial progress is set, so loading saved values neither updates
        // labels nor writes preferences.
        sbUmbrella.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updated on every progress change while dragging. The value is written to
                // preferences only when the touch ends.
                umbrellaValue.setText(progress+ "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored once per drag on release, not on each intermediate progress step.
                settings.putInt("value_umbrella", seekBar.getProgress());
            }
        });
        sbCoat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                coatTempValue.
                        setText(WeatherUtils.convertTemperature(progress-1)+"°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Subtracts the same 1 that was added when loading, so progress 17 is saved as 16.
                settings.putInt("value_coat_temp", seekBar.getProgress()-1);
            }
        });

        sbHighTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                highTempValue.
                        setText(WeatherUtils.convertTemperature(progress+30)+"°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Adds back the 30 removed when loading, so progress 5 is saved as 35.
                settings.putInt("value_high_temp", seekBar.getProgress()+30);
            }
        });

        sbLowTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lowTempValue.
                        setText(WeatherUtils.convertTemperature(progress-20)+"°");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removes the 20 added when loading, so progress 20 is saved as 0.
                settings.putInt("value_low_temp", seekBar.getProgress()-20);
            }
        });
    }


    /**
     * Inverts the stored flag rather than the button's own state, because clicking a RadioButton
     * can only check it, never uncheck it. setChecked then forces the button to match the stored
     * value, making the radio act as a toggle.
     */
    public void toggleUmbrella(){
        boolean enable = !settings.getBoolean("enable_umbrella", true);
        settings.putBoolean("enable_umbrella", enable);
        umbrellaRadio.setChecked(enable);
    }

    public void toggleCoat(){
        boolean enable = !settings.getBoolean("enable_coat", true);
        settings.putBoolean("enable_coat", enable);
        coatRadio.setChecked(enable);
    }

    public void toggleHighTemp(){
        boolean enable = !settings.getBoolean("enable_high_temp", true);
        settings.putBoolean("enable_high_temp", enable);
        highTempRadio.setChecked(enable);
    }

    public void toggleLowTemp(){
        boolean enable = !settings.getBoolean("enable_low_temp", true);
        settings.putBoolean("enable_low_temp", enable);
        lowTempRadio.setChecked(enable);
    }

    @Override
    public void onClick(View v) {
        // Only the four radio ids are handled. A click from any other view falls through with no
        // effect.
        switch (v.getId()){
            case R.id.enable_coat:
                toggleCoat();
                break;
            case R.id.enable_high_temp:
                toggleHighTemp();
                break;
            case R.id.enable_low_temp:
                toggleLowTemp();
                break;
            case R.id.enable_umbrella:
                toggleUmbrella();
                break;
        }
    }
}
