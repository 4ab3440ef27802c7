/*
 * Shows a two-button prompt asking the user to rate the app. Only the positive button acts,
 * opening the app's store page through openStorePage.
 */
package com.dallavan.weatherapp.constants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the maker's promo: a plain rate prompt that opens the store page. It shows no ad.
 */
public class PromoDialog {

    public static void showInstallPrompt(final Activity activity) {
        // A finishing activity is skipped because a dialog attached to its window can no longer be
        // shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the app?")
                .setMessage("Please rate it on the store.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private static void openStorePage(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // The market: scheme needs a store app to handle it. When none does, the https page is
            // tried in a browser; if that has no handler either, the click does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
