package com.briretix.hr.worktimemobilelan.asynctasks;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.Constants;

import okio.ByteString;

/**
 * Sends the relay-on command, waits, then sends relay-off, keeping the relay on for the configured
 * time. The fragment must be attached to a MainActivity.
 */
public class BluetoothRelayAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "BluetoothRelayAsyncTask";
    public Fragment fragment;

    public BluetoothRelayAsyncTask(Fragment fragment) {
        this.fragment = fragment;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {

        try {
            // (A0 01 01 A2) relay on
            ((MainActivity) fragment.getActivity()).mBTService.write(ByteString.decodeHex("A00101A2").toByteArray());
            // The hold time comes from "bluetoothDoorLockSwitchOff", with the constant as default.
            // If the sleep is interrupted or the first write throws, the off command is not sent.
            Thread.sleep(CompanyConfigUtil.getLongValue("bluetoothDoorLockSwitchOff", Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF));
            // (A0 01 00 A1) relay off
            ((MainActivity) fragment.getActivity()).mBTService.write(ByteString.decodeHex("A00100A1").toByteArray());
        } catch (Exception e) {
            return "ERROR";
        }
        return "OK";
    }

    @Override
    protected void onPostExecute(String code) {


    }


}
