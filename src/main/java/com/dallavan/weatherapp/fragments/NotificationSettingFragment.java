/*
 * Edits the weather notification settings: the main notification switch, the warning alarm,
 * vibration, sound, the alarm hour and the repeat interval. Every control is loaded from
 * AppPreferences and writes changes straight back. Changes that affect the warning alarm first
 * cancel the old alarm using the previous values, then store the new value and schedule again
 * through AlarmReceiver, but only while warnings are enabled. The main switch sends start or stop
 * actions to WeatherService. The screen either finishes its activity or pops the back stack,
 * depending on how it was created.
 */
package com.dallavan.weatherapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.dallavan.weatherapp.receivers.AlarmReceiver;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationSettingFragment extends BaseFragment implements View.OnClickListener {

    private AppPreferences settings;
    private SimpleDateFormat timeFormat;
    private TextView notificationTimeText;
    private TextView repeatText;
    private Calendar calendar;
    private String[] repeatOptions;
    /**
     * Defaults to 3, the 24-hour option, and keeps that value when the stored interval is not 4,
     * 8, 12 or 24.
     */
    private int repeatIndex = 3;
    private SwitchCompat notificationSwitch;
    /**
     * Chooses how closeFragment leaves the screen. It is set only through newInstance.
     */
    private boolean isStandalone = false;

    public static NotificationSettingFragment newInstance(boolean isStandalone){
        NotificationSettingFragment fragment = new NotificationSettingFragment();
        fragment.isStandalone = isStandalone;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        settings = AppPreferences.getInstance();
        calendar = Calendar.getInstance();
        // Prints just the hour with a literal ":00" and a locale AM/PM marker, so the calendar's
        // real minutes are ignored. For example, hour 19 prints as " 7:00 PM" in an English
        // locale.
        timeFormat = new SimpleDateFormat(" h':00' a", Locale.getDefault());
        // The entries must follow the order used by indexToHours and the switch below: 4, 8, 12,
        // then 24 hours.
        repeatOptions = getResources().getStringArray(R.array.time_repeats);
        initViews(view);
        return view;
    }

    private void initViews(View view){
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        notificationSwitch =  view.findViewById(R.id.switch_notification);
        SwitchCompat warningNotificationSwitch= view.findViewById(R.id.switch_warning);
        SwitchCompat vibrateSwitch= view.findViewById(R.id.switch_vibrate);
        SwitchCompat soundSwitch= view.findViewById(R.id.switch_sound);

        notificationTimeText =  view.findViewById(R.id.time_notification);
        repeatText =  view.findViewById(R.id.time_repeat);

        view.findViewById(R.id.select_time_notification).setOnClickListener(this);
        view.findViewById(R.id.select_time_repeat).setOnClickListener(this);

        // Each switch is set before its listener is attached, so loading the saved state sends no
        // service action and schedules no alarm.
        notificationSwitch.setChecked(settings.getBoolean("ENABLE_WEATHER_NOTIFICATION", true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent(requireContext(), WeatherService.class);
                if (isChecked){
                    intent.setAction("ACTION_START_NOTIFICATION");
                }else {
                    intent.setAction("ACTION_STOP_NOTIFICATION");
                }
                requireContext().startService(intent);
                settings.putBoolean("ENABLE_WEATHER_NOTIFICATION", isChecked);
            }
        });
        // Enabling schedules the alarm at the stored hour. Disabling cancels the alarm identified
        // by the hour under "alarm_time_of_day" together with the repeat interval.
        warningNotificationSwitch.setChecked(settings.getBoolean("enable_warning_notification", true));
        warningNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int repeatHour = settings.getInt("warning_time_repeat", 24);
                if (isChecked){
                    int hourOfDay = settings.getInt("warning_time_of_day", 7);
                    AlarmReceiver.setAlarm(requireContext(), hourOfDay);
                }else {
                    int oldHourOfDay = settings.getInt("alarm_time_of_day", 7);
                    AlarmReceiver.cancelAlarm(requireContext(), oldHourOfDay, repeatHour);
                }
                settings.putBoolean("enable_warning_notification", isChecked);
            }
        });
        vibrateSwitch.setChecked(settings.getBoolean("enable_notification_vibrate", true));
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.putBoolean("enable_notification_vibrate", isChecked);
            }
        });
        soundSwitch.setChecked(settings.getBoolean("enable_notification_ringtone", true));
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.putBoolean("enable_notification_ringtone", isChecked);
            }
        });


        // Only the hour field is set; the formatter adds the fixed ":00".
        calendar.set(Calendar.HOUR_OF_DAY, settings.getInt("warning_time_of_day", 7));
        notificationTimeText.setText(timeFormat.format(calendar.getTime()));

        int storedHoursRepeat = settings.getInt("warning_time_repeat", 24);
        // Maps the stored interval back to an option index, the inverse of indexToHours.
        switch (storedHoursRepeat){
            case 4:
                repeatIndex = 0;
                break;
            case 8:
                repeatIndex = 1;
                break;
            case 12:
                repeatIndex = 2;
                break;
            case 24:
                repeatIndex = 3;
                break;
        }
        repeatText.setText(repeatOptions[repeatIndex]);
    }

    public void showTimePicker(){
        TimePickerDialogFragment.newInstance(new TimePickerDialogFragment.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int hourOfDay) {
                // Nothing happens when the picked hour equals the stored one, so re-picking the
                // same hour does not reschedule.
                int oldHourOfDay = settings.getInt("alarm_time_of_day", 7);
                if (hourOfDay != settings.getInt("warning_time_of_day", 7)){
                    int repeatHour = settings.getInt("warning_time_repeat", 24);
                    if (settings.getBoolean("enable_warning_notification", true)){
                        // Cancels before the new hour is saved, because the cancel must use the
                        // old hour and the current interval.
                        AlarmReceiver.cancelAlarm(requireContext(), oldHourOfDay, repeatHour);
                    }
                    settings.putInt("warning_time_of_day", hourOfDay);
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    notificationTimeText.setText(timeFormat.format(calendar.getTime()));

                    // Scheduling reads the hour just picked, after the label and preference have
                    // been updated.
                    if (settings.getBoolean("enable_warning_notification", true))
                        AlarmReceiver.setAlarm(requireContext(), hourOfDay);
                }
            }
        }).show(
                requireActivity().getSupportFragmentManager(), "DialogSelectTime");
    }

    public void showRepeatPicker(){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialog2);
        builder.setTitle(R.string.time_to_notify_again)
                .setSingleChoiceItems(repeatOptions, repeatIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (repeatIndex != which){
                            // Computed before repeatIndex is overwritten, so the cancel uses the
                            // interval that was in effect before this change.
                            int oldHoursRepeat = indexToHours(repeatIndex);
                            if (settings.getBoolean("enable_warning_notification", true)){
                                AlarmReceiver.cancelAlarm(requireContext(),
                                        settings.getInt("alarm_time_of_day", 7),
                                        oldHoursRepeat);
                            }

                            // Updated before indexToHours so the new interval comes from the
                            // chosen option. For example, which 1 gives 8 hours.
                            repeatIndex = which;
                            repeatText.setText(repeatOptions[which]);
                            int hoursRepeat = indexToHours(repeatIndex);
                            settings.putInt("warning_time_repeat", hoursRepeat);
                            if (settings.getBoolean("enable_warning_notification", true)){
                                int hourOfDay = settings.getInt("warning_time_of_day", 7);
                                AlarmReceiver.setAlarm(getContext(), hourOfDay);
                            }
                        }
                        // Dismisses on every choice, including re-picking the current option,
                        // which changes nothing.
                        dialog.dismiss();
                    }
                });
        // A null listener lets Cancel simply close the dialog and leave all settings untouched.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void closeFragment() {
        // A standalone screen owns its activity and finishes it. When opened from the feature
        // settings menu, it pops its own back-stack entry instead.
        if (isStandalone)
            requireActivity().finish();
        else
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_time_notification:
                showTimePicker();
                break;
            case R.id.select_time_repeat:
                showRepeatPicker();
                break;
        }
    }

    // Maps a repeat option index to its interval in hours
    private int indexToHours(int index){
        // Index 3, or any index outside 0 to 2, falls through to 24 hours.
        switch (index){
            case 0:
                return 4;
            case 1:
                return 8;
            case 2:
                return 12;
        }
        return 24;
    }
}
