/*
 * Stand-in for the maker's dialog helper (com.dallavan.core, not available): a rate prompt that opens
 * the store page of the given package.
 */
package com.dallavan.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppDialogs {
    private static int rateShown = 0;

    public static void init(Activity activity, ExitCallback callback) {
        // Nothing to set up: the stand-in has no ads, remote config or stored state.
    }

    /** Shows the rate prompt at most maxTimes times per run; "Rate now" stops further prompts. */
    public static void showRateDialog(final Activity activity, final String packageName, final int maxTimes) {
        if (rateShown >= maxTimes || activity.isFinishing()) {
            return;
        }
        rateShown++;
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("Enjoying the app? Please rate it in the store.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateShown = maxTimes;
                        openStorePage(activity, packageName);
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
