/*
 * Defines a byte channel over a BluetoothSocket: open starts it and reports connection results,
 * data and disconnects through StreamEmit, write sends packets and close ends it. Factory creates
 * channels.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;

public interface StreamChannel {

    void open(BluetoothSocket socket, StreamEmit emit) throws IOException;

    void write(List<Packet> packets) throws IOException;

    void close() throws IOException;

    interface StreamEmit {
        void onConnectSuccess(BluetoothSocket socket);

        void onConnectFail(BluetoothSocket socket,Exception e);

        void onNext(ReadPacket data);

        void onDisconnect();
    }

    interface Factory {
        StreamChannel create();
    }
}
