/*
 * Extends the connection callbacks with onRead for incoming packets. The nested Empty class
 * implements all five methods as no-ops, so a subclass can override only the events it needs.
 */
package com.velnetro.bluetooth;

/**
 * 蓝牙回调
 */
public interface BluetoothCallBack extends ConnectCallBack {

    /**
     * 蓝牙读数据通知
     */
    void onRead(ReadPacket packet);

    class Empty implements BluetoothCallBack {
        @Override
        public void onStartConnect(KMBluetoothDevice device) {

        }

        @Override
        public void onConnectSuccess(KMBluetoothDevice device, int socketNumber) {

        }

        @Override
        public void onConnectFail(KMBluetoothDevice device, int socketNumber, Exception latestException) {

        }

        @Override
        public void onDisconnect(KMBluetoothDevice device) {

        }

        @Override
        public void onRead(ReadPacket packet) {

        }
    }
}
