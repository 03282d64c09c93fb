/*
 * Controls an overlay, already present in the parent layout, that lists Bluetooth devices found by
 * discovery through MainActivity's mBTService. show() makes it visible, installs a fresh adapter
 * and starts discovery. The host then feeds results through addBluetoothDevice and ends the scan
 * with discoveryFinished, which hides the spinner and allows clicks on items. The search button
 * clears the same adapter and restarts discovery.
 */
package com.briretix.hr.worktimemobilelan.popups;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.adapters.BluetoothDevicesRVAdapter;
import com.briretix.hr.worktimemobilelan.dtos.BluetoothDeviceData;
import com.pnikosis.materialishprogress.ProgressWheel;

public class PopupBluetoothDeviceList implements View.OnClickListener {

    private Activity activity;
    /**
     * Passed to each adapter created in show().
     */
    private Handler deviceHandler;
    private BluetoothDevicesRVAdapter rvAdapter;

    private RelativeLayout popup;
    private ProgressWheel progressWheel;
    private RecyclerView rvDevices;

    public PopupBluetoothDeviceList(Activity activity, View parentView, Handler deviceHandler) {
        this.activity = activity;
        this.deviceHandler = deviceHandler;

        popup = (RelativeLayout) parentView.findViewById(R.id.popup_bluetooth_device_list);
        popup.findViewById(R.id.rl_close).setOnClickListener(this);
        popup.findViewById(R.id.rl_search).setOnClickListener(this);

        progressWheel = (ProgressWheel) popup.findViewById(R.id.progress_wheel);

        rvDevices = (RecyclerView) popup.findViewById(R.id.rv_devices);
        LinearLayoutManager llManager = new LinearLayoutManager(activity);
        rvDevices.setLayoutManager(llManager);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_close:
                dismiss();
                break;
            case R.id.rl_search:
                progressWheel.setVisibility(View.VISIBLE);
                // While a new search runs, item clicks are blocked and old results are cleared,
                // until discoveryFinished allows clicks again.
                rvAdapter.changeDeviceClickAllowed(false);
                rvAdapter.clearDevices();
                ((MainActivity) activity).mBTService.discoverDevices();
                break;
        }
    }

    public void show() {
        popup.setVisibility(View.VISIBLE);
        progressWheel.setVisibility(View.VISIBLE);
        // A new adapter per show() drops devices from earlier openings. rvAdapter stays null until
        // the first show(), so addBluetoothDevice, discoveryFinished and the search button depend
        // on show() having run.
        rvAdapter = new BluetoothDevicesRVAdapter(activity, deviceHandler);
        rvDevices.setAdapter(rvAdapter);
        ((MainActivity) activity).mBTService.discoverDevices();
    }

    public void dismiss() {
        popup.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return popup.isShown();
    }

    public void addBluetoothDevice(BluetoothDeviceData bluetoothDevice){
        rvAdapter.addBlueToothDevice(bluetoothDevice);
    }

    public void discoveryFinished() {
        progressWheel.setVisibility(View.GONE);
        rvAdapter.changeDeviceClickAllowed(true);
    }
}
