/*
 * Checks and requests single runtime permissions. hasPermissions answers synchronously through
 * ContextCompat. The two request methods each pair a permission with a fixed request code and pass
 * it to the shared request method, which runs the Dexter flow. The callback fires with that code
 * only when the user grants; a denied request gives no callback, so callers must treat silence as
 * refusal.
 */
package com.dallavan.weatherapp.constants;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Runtime permission checks and requests. Requests go through Dexter, which gets the result
 * itself, so the calling activity needs no onRequestPermissionsResult. Only a grant is reported.
 */
public class PermissionHelper {

    public static final int REQUEST_PHONE_STATE = 15;
    public static final int REQUEST_LOCATION = 16;

    /**
     * Receives REQUEST_LOCATION or REQUEST_PHONE_STATE, so one listener can serve both requests
     * and tell them apart.
     */
    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    /**
     * Every listed permission must be granted. An empty permissions list passes the loop and
     * returns true, while a null context or array returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestLocationPermission(Activity activity, PermissionCallback callback) {
        request(activity, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION, callback);
    }

    public static void requestPhoneStatePermission(Activity activity, PermissionCallback callback) {
        request(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_STATE, callback);
    }

    private static void request(Activity activity, String permission, final int requestCode,
                                final PermissionCallback callback) {
        // check() starts the flow asynchronously, so this method returns before the user answers
        // and the result arrives only through the listener.
        Dexter.withActivity(activity)
                .withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (callback != null) {
                            callback.onPermissionGranted(requestCode);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // Nothing is reported on denial.
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                   PermissionToken token) {
                        // Continuing without showing a rationale lets the system permission dialog
                        // appear at once instead of leaving the request pending.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
}
