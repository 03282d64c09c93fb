package com.briretix.hr.worktimemobilelan.asynctasks;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.services.BluetoothService;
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
            BluetoothService btService = ((MainActivity) fragment.getActivity()).mBTService;
            // (A0 01 01 A2) relay on
            btService.write(ByteString.decodeHex("A00101A2").toByteArray());
            // The hold time comes from "bluetoothDoorLockSwitchOff", with the constant as default.
            // The off command is sent also when the sleep is interrupted or the fragment detached
            // meanwhile; if the first write throws, it is not sent.
            try {
                Thread.sleep(CompanyConfigUtil.getLongValue("bluetoothDoorLockSwitchOff", Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF));
            } finally {
                // (A0 01 00 A1) relay off
                btService.write(ByteString.decodeHex("A00100A1").toByteArray());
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
