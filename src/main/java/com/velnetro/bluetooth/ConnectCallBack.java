package com.velnetro.bluetooth;

/**
 * 连接状态的回调。
 *
 */

public interface ConnectCallBack {

    /**
     * 开始连接回调
     *
     * @param device
     */
    void onStartConnect(KMBluetoothDevice device);

    /**
     * 连接成功回调
     *
     * @param device
     * @param socketNumber
     */
    void onConnectSuccess(KMBluetoothDevice device, int socketNumber);

    /**
     * 连接失败的回调
     *
     * @param device
     * @param socketNumber
     * @param latestException
     */
    void onConnectFail(KMBluetoothDevice device, int socketNumber, Exception latestException);

    /**
     * 断开连接
     *
     * @param device
     */
    void onDisconnect(KMBluetoothDevice device);

}
