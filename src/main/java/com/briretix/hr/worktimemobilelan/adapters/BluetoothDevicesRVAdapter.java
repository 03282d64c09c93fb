/*
 * Shows discovered Bluetooth devices as a list of name and address rows and forwards a tapped
 * device to a Handler. Devices are appended one at a time through addBlueToothDevice, which skips
 * a device whose name and address both match one already listed, and clearDevices empties the
 * list; both redraw every row. Taps do nothing until changeDeviceClickAllowed(true) is called,
 * because clicks start disabled.
 */
package com.briretix.hr.worktimemobilelan.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.dtos.BluetoothDeviceData;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDevicesRVAdapter extends RecyclerView.Adapter<BluetoothDevicesRVAdapter.ViewHolder> {


    private LayoutInflater inflater;
    /**
     * Only addBlueToothDevice and clearDevices change this list; bound rows read it by index.
     */
    private List<BluetoothDeviceData> devices;
    /**
     * Receives one Message per permitted tap, carrying the tapped device in its data Bundle.
     */
    private Handler deviceHandler;
    private boolean deviceClickAllowed = false;


    // data is passed into the constructor
    public BluetoothDevicesRVAdapter(Context context, Handler deviceHandler) {
        this.inflater = LayoutInflater.from(context);
        this.deviceHandler = deviceHandler;
        devices = new ArrayList<>();
        this.deviceClickAllowed = false;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rva_bluetooth_device, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A new listener is built on every bind and holds the position this row has at bind time;
        // when the list changes, notifyDataSetChanged rebinds the rows, which refreshes that
        // position.
        holder.llDevice.setOnClickListener(new DefaultOnClickListener(position));
        holder.tvName.setText(devices.get(position).getName());
        holder.tvAddress.setText(devices.get(position).getAddress());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return devices.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llDevice;
        TextView tvName;
        TextView tvAddress;

        ViewHolder(View tv) {
            super(tv);
            llDevice = tv.findViewById(R.id.ll_device);
            tvName = tv.findViewById(R.id.tv_name);
            tvAddress = tv.findViewById(R.id.tv_address);
        }

    }

    class DefaultOnClickListener implements View.OnClickListener {
        private int position;

        public DefaultOnClickListener(int position) {
            this.position = position;

        }

        @Override
        public void onClick(View view) {
            // Taps are ignored while clicks are disabled, which is the state the constructor sets.
            if (!deviceClickAllowed) {
                return;
            }
            Bundle bundle = new Bundle();
            // The receiver finds it under the key "DEVICE", and msg.what stays 0.
            bundle.putParcelable("DEVICE", devices.get(position));
            // sendMessage queues the message on the Handler's Looper, so the receiver handles the
            // device after onClick has returned.
            Message msg = new Message();
            msg.setData(bundle);
            deviceHandler.sendMessage(msg);
        }
    }


    public void addBlueToothDevice(BluetoothDeviceData device) {
        // Both fields must match, so the same address seen again under another name is added as a
        // new row.
        if (isDeviceInList(device)) {
            return;
        }

        devices.add(device);
        // Redraws the whole list rather than only the inserted row.
        this.notifyDataSetChanged();

    }

    /**
     * Linear scan, so each add costs one comparison per device already listed.
     */
    private boolean isDeviceInList(BluetoothDeviceData device) {
        for (BluetoothDeviceData dev : devices) {
            if (dev.getName().equals(device.getName()) && dev.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }


    public void clearDevices() {
        devices.clear();
        this.notifyDataSetChanged();

    }

    public void changeDeviceClickAllowed(boolean deviceClickAllowed) {
        this.deviceClickAllowed = deviceClickAllowed;
    }

}
