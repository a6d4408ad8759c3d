/*
 * Handle returned for one connection: it writes packets, disconnects, and reports the connection
 * state, the device and a read packet.
 */
package com.velnetro.bluetooth;

import java.io.IOException;
import java.util.List;

public interface BluetoothSession {

    /**
     * 写数据
     *
     * @param packet
     */
    void write(Packet packet) throws IOException;


    void write(List<Packet> packets) throws IOException;

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 获取连接的状态
     */
    IBluetoothManager.Connect_State getConnectState();

    /**
     * 获取蓝牙设备。
     */
    KMBluetoothDevice device();

    ReadPacket getData();

}
