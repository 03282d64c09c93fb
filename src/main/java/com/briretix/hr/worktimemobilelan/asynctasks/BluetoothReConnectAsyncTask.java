/*
 * Reconnects the Bluetooth service of a MainActivity to the device whose address is stored in
 * preferences, optionally after waiting a configured interval. The result is "ERROR" if anything
 * throws, including an interrupted wait or an activity that is not a MainActivity, and "OK"
 * otherwise.
 */
package com.briretix.hr.worktimemobilelan.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

public class BluetoothReConnectAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "BluetoothReConnectAsyncTask";
    private Activity activity;
    private boolean sleep;

    public BluetoothReConnectAsyncTask(Activity activity) {
        this.activity = activity;
        // The one-argument form connects without waiting.
        this.sleep = false;
    }

    public BluetoothReConnectAsyncTask(Activity activity, boolean sleep) {
        this.activity = activity;
        this.sleep = sleep;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            if (sleep) {
                // Waits bluetoothDeviceReconnectInterval milliseconds, 10000 by default, before
                // trying to connect.
                Thread.sleep(CompanyConfigUtil.getLongValue("bluetoothDeviceReconnectInterval", 10000L));
            }
            String btAddress = PreferencesUtil.getStringPreference(activity, "bluetoothDeviceAddress");
            // An empty stored address skips the connect, and the result is still "OK".
            if (btAddress.length() > 0) {
                ((MainActivity) activity).mBTService.connect(((MainActivity) activity).mBTService.mBluetoothAdapter.getRemoteDevice(btAddress), false);
            }
        } catch (Exception e) {
           return "ERROR";
        }
        return "OK";
    }

    @Override
    protected void onPostExecute(String code) {


    }


}
