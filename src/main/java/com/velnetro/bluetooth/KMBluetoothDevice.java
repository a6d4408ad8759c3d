/*
 * Wraps a platform BluetoothDevice and caches its name and address as strings, using "" when the
 * platform returns null. The cached values feed the JSON sent to JavaScript and the
 * name-plus-address matching that connect uses.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class KMBluetoothDevice{
    String name = "";
    String address = "";
    BluetoothDevice bluetoothDevice;

    public KMBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
        init();
    }

    public KMBluetoothDevice(BluetoothDevice device, byte[] mScanRecord, int mRssi, long mTimestampNanos) {
        this.bluetoothDevice = device;
        init();
    }

    private void init() {
        String deviceName = bluetoothDevice.getName();
        if (deviceName != null) {
            name = deviceName;
        }
        String deviceAddress = bluetoothDevice.getAddress();
        if (deviceAddress != null) {
            address = deviceAddress;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }


    public String desc() {
        return "blue device ,name :" + name + ",address: " + address;
    }

    public JSONObject toJson() {
        return toJson(-1);
    }

    /**
     * status is -1 for scan results and a connection code otherwise.
     */
    public JSONObject toJson(int status) {
        JSONObject js = new JSONObject();
        try {
            js.put("name", name);
            js.put("address", address);
            js.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    /**
     * Both fields must match exactly and case-sensitively, so "ab" does not match "AB". A null
     * argument gives false.
     */
    public boolean isSameTo(String name, String address) {
        return this.name.equals(name) && this.address.equals(address);
    }
}
