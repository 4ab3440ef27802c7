/*
 * Abstract base for the app's fragments. It keeps the host activity in a protected field when
 * attached, and closes itself by popping the host's fragment back stack.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "a";

    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not a FragmentActivity. Subclasses
        // read this field rather than calling getActivity().
        activity = (FragmentActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * close this fragment
     */
    public void closeFragment() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
