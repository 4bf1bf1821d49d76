package com.obtebex.cuae.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.GeolocationPermissions;

/**
 * Dialogs that the WebView's pages ask for.
 */
public class DialogUtil {

    /**
     * Asks whether origin may use the device's location and answers the callback, not remembered.
     */
    public static void showLocationPermissionDialog(Activity activity, String origin, GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("Location")
                .setMessage(origin + " would like to use your device's location.")
                .setPositiveButton("Allow", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Deny", (dialog, which) -> callback.invoke(origin, false, false))
                .show();
    }
}
