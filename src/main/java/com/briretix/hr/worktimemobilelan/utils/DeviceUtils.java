package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceUtils {

    /**
     * True while the device has a connected network.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network, and isConnected also rules out a
        // network that is still connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when the device has an NFC reader.
     */
    public static boolean checkForNFC(Context context) {
        // Tests hardware only, so a reader that is switched off in settings still gives true.
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * The device id entered on the configuration screen.
     */
    public static String findDeviceUUID(Context context) {
        // Returns Constants.DEFAULT_DEVICE_ID until an id has been saved.
        return PreferencesUtil.getStringPreference(context, Constants.PREF_DEVICE_ID, Constants.DEFAULT_DEVICE_ID);
    }

    /**
     * Ids of the device's cameras, 0 to count - 1.
     */
    public static List<Integer> getCameraCount(Context context) {
        // The list's size is the number of cameras; it is empty on a device without a camera.
        List<Integer> cameraIds = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameraIds.add(i);
        }
        return cameraIds;
    }

    /**
     * Fills the TextView tagged "copyright" under the given view, if there is one, with the year
     * and the application's name.
     */
    public static void setCopyRightText(Context context, View view) {
        // findViewWithTag searches the view and its descendants. A missing tag, or a tagged view
        // that is not a TextView, leaves the screen unchanged.
        View copyRight = view.findViewWithTag("copyright");
        if (copyRight instanceof TextView) {
            ((TextView) copyRight).setText("\u00A9 " + Calendar.getInstance().get(Calendar.YEAR) + " "
                    + context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }
}
