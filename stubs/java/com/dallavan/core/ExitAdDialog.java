/*
 * Stand-in for the maker's exit dialog with a native ad (com.dallavan.core, not available): a plain
 * exit confirmation; no ad is loaded or shown whatever setShowAd says.
 */
package com.dallavan.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ExitAdDialog {
    private final Activity activity;
    private final ExitCallback callback;
    private AlertDialog dialog;

    private ExitAdDialog(Builder builder) {
        this.activity = builder.activity;
        this.callback = builder.callback;
    }

    public void show() {
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setMessage("Exit the app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (callback != null) {
                            callback.onExit();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                })
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private final ExitCallback callback;

        public Builder(Activity activity, String adUnitId, ExitCallback callback) {
            // adUnitId is ignored: the stand-in shows no ad.
            this.activity = activity;
            this.callback = callback;
        }

        public Builder setShowAd(boolean showAd) {
            return this;
        }

        public ExitAdDialog build() {
            return new ExitAdDialog(this);
        }
    }
}
