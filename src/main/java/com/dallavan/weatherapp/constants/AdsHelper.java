package com.dallavan.weatherapp.constants;

import android.content.Context;
import android.widget.Toast;

/**
 * Billing stand-in: the "remove ads" purchase answers unpaid. It only tells the user the purchase
 * is not available; nothing is bought or unlocked.
 */
public class AdsHelper {

    public static void removeAds(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, "Remove ads: purchase not available.", Toast.LENGTH_SHORT).show();
    }
}
