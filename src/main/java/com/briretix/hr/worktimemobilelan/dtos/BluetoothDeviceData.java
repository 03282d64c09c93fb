/*
 * Immutable name and address pair for a discovered Bluetooth device. writeToParcel writes it into
 * a Parcel and CREATOR reads it back, so BluetoothService can put it in a Message's Bundle for the
 * screen that lists devices.
 */
package com.briretix.hr.worktimemobilelan.dtos;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device found by discovery, handed around in Bundles under "DEVICE".
 */
public class BluetoothDeviceData implements Parcelable {

    private final String name;
    private final String address;

    public BluetoothDeviceData(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them, name then address; changing only one
     * of the two orders would swap the values.
     */
    protected BluetoothDeviceData(Parcel in) {
        name = in.readString();
        address = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
    }

    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<BluetoothDeviceData> CREATOR = new Creator<BluetoothDeviceData>() {
        @Override
        public BluetoothDeviceData createFromParcel(Parcel in) {
            return new BluetoothDeviceData(in);
        }

        @Override
        public BluetoothDeviceData[] newArray(int size) {
            // Android uses this to unparcel arrays; every entry starts as null.
            return new BluetoothDeviceData[size];
        }
    };
}
