/*
 * Supplies the socket a bridge connects through, from a socket number and a platform device. The
 * shared FACTORY logs each request and hands socket creation to CallUtils.callByReflect.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

public interface BluetoothSocketFactory {


    BluetoothSocket openSocket(int socketNumber, BluetoothDevice device);

    final BluetoothSocketFactory FACTORY = new BluetoothSocketFactory() {
        @Override
        public BluetoothSocket openSocket(int socketNumber, BluetoothDevice device) {
            Log.d("BluetoothSocketFactory", "open socket : " + socketNumber + ",device :" + device.getName());
            return CallUtils.callByReflect(socketNumber, device);
        }
    };
}
