/*
 * Builds a dialog where the user steps an hour of day up or down and confirms it, and then passes
 * that hour to a listener. newInstance stores the listener in a field, not in the arguments
 * Bundle. The starting hour comes from the stored preference "warning_time_of_day", which defaults
 * to 7. One Calendar, captured by the up, down and confirm handlers, holds the hour currently
 * shown.
 */
package com.dallavan.weatherapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.constants.AppPreferences;
import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimePickerDialogFragment extends DialogFragment {

    private OnTimeSelectedListener listener;

    /**
     * The listener may be null, because the confirm handler checks it before calling.
     */
    public static TimePickerDialogFragment newInstance(OnTimeSelectedListener listener) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_select_time, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);

        final TextView timeText = view.findViewById(R.id.txt_time);
        final Calendar calendar = Calendar.getInstance();
        // Only HOUR_OF_DAY is replaced, so the minutes keep the current time. The formatter hides
        // them by printing a literal ":00".
        calendar.set(Calendar.HOUR_OF_DAY, AppPreferences.getInstance().getInt("warning_time_of_day", 7));

        // The pattern gives a 12-hour clock with a fixed ":00" and an AM/PM marker. For example,
        // hour 19 shows as "7:00 PM" in an English locale.
        final SimpleDateFormat formatter = new SimpleDateFormat("h':00' a", Locale.getDefault());
        timeText.setText(formatter.format(calendar.getTime()));

        view.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Calendar.add carries past midnight into the next day, so 11 PM plus one becomes
                // 12 AM. Only the hour of day is read back, so the date change has no effect.
                calendar.add(Calendar.HOUR, 1);
                timeText.setText(formatter.format(calendar.getTime()));
            }
        });

        view.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.add(Calendar.HOUR, -1);
                timeText.setText(formatter.format(calendar.getTime()));
            }
        });

        view.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Reports a value from 0 to 23 taken from HOUR_OF_DAY. The listener runs
                    // before the dialog is dismissed.
                    listener.onTimeSelected(calendar.get(Calendar.HOUR_OF_DAY));
                }
                dismiss();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Package-private, so only classes in this package can implement it and be passed to
     * newInstance.
     */
    interface OnTimeSelectedListener{
        public void onTimeSelected(int hourOfDay);
    }
}
