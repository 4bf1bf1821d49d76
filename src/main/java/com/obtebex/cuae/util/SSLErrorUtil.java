/*
 * Writes one error log line for a WebView SSL error, giving the activity's class name, the primary
 * error code and the URL.
 */
package com.obtebex.cuae.util;

import android.app.Activity;
import android.net.http.SslError;
import android.util.Log;

/**
 * Logs SSL errors that a WebView reports.
 */
public class SSLErrorUtil {

    public static final String TAG = "SSLErrorUtil";

    public static void logError(Activity activity, SslError error) {
        // A null activity is logged as the text null.
        String screen = activity != null ? activity.getClass().getName() : null;
        Log.e(TAG, "SSL error in " + screen + ": primary error " + error.getPrimaryError() + " for " + error.getUrl());
    }
}
