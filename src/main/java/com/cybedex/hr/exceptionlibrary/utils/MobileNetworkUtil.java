/*
 * Tells whether the device's active network is in the CONNECTED state; ErrorReportService calls it
 * before each send attempt.
 */
package com.cybedex.hr.exceptionlibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utils for checking state of network connection
 */

public class MobileNetworkUtil {

    /**
     * Check if the active network is connected
     * @param context : context of application
     * @return : true if there is a connected active network
     */
    public static boolean checkMobileNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and it counts as not connected;
        // states such as CONNECTING also return false.
        if (ni != null && ni.getState()== NetworkInfo.State.CONNECTED) {
            return true;
        }
        else {
            return false;
        }
    }

}
