// Replacement for fastble's scanned device (not served): written from the callers (IJBle, DeviceBean, BleUpdateFragment).
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device seen by a scan or reached by a connect. Plain fields (no BluetoothDevice kept) so that
 * Hawk's Gson can store it inside DeviceBean; getDevice() makes the BluetoothDevice from the MAC.
 */
public class BleDevice implements Parcelable {
    private String mac;
    private String name;
    private int rssi;
    private byte[] scanRecord;
    private transient BluetoothDevice device;

    /** The only public one-argument constructor, so that {@code new BleDevice(null)} is not ambiguous. */
    public BleDevice(BluetoothDevice device) {
        this.device = device;
        if (device != null) {
            mac = device.getAddress();
        }
    }

    public BleDevice(String mac, String name, int rssi, byte[] scanRecord) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    protected BleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        rssi = in.readInt();
        scanRecord = in.createByteArray();
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        if (device == null && mac != null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        }
        return device;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
