/*
 * Declares the Bluetooth manager API: scanning with a filter and start and finish callbacks,
 * listing bonded and connected devices, opening and ending connections, and releasing resources. A
 * connect returns a BluetoothSession. One connect overload takes a StreamChannel.Factory, such as
 * DefaultStreamChannel.factory(), which picks the channel type.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IBluetoothManager {

    /**
     * 获取绑定过的蓝牙列表
     */
    Set<KMBluetoothDevice> getBondDevices();

    /**
     * 蓝牙是否开启
     */
    boolean isBluetoothEnable();

    /**
     * 开始扫描
     */
    DeviceScanner startScan(ScanFilter scanFilter, IBluetoothManager.ScanCallBack scanCallBack);

    /**
     * 添加连接监听事件
     */
    void addGlobalConnectStateListener(ConnectCallBack callBack);

    /**
     * 获取所有已连接设备
     */
    ArrayList<KMBluetoothDevice> getAllConnectedDevice();

    /**
     * 调用连接
     */
    BluetoothSession connect(KMBluetoothDevice device, int socketNumber, BluetoothCallBack callBack);

    /**
     * Like the connect above, but the session's channel comes from the given factory.
     */
    BluetoothSession connect(KMBluetoothDevice device, int socketNumber, BluetoothCallBack callBack, StreamChannel.Factory factory);

    /**
     * 断开连接
     */
    void disconnect(KMBluetoothDevice device);

    /**
     * 断开所有设备连接
     */
    void disconnectAll();

    KMBluetoothDevice findDeviceFromScanResult(String name, String address);

    /**
     * 释放资源
     */
    void release();

    /**
     * Dispatcher compares a bridge's getConnectState with these values, and schedules read batches
     * only for IS_CONNECTED.
     */
    enum Connect_State {
        IS_CONNECTED, CONNECT_ING, UN_CONNECT,
    }


    interface ScanFilter {
        boolean filter(BluetoothDevice device);
    }

    interface ScanCallBack {
        void onStart();

        void onFinish();
    }

    /**
     * startScan returns this handle, which stops the scan, reports whether it is running and gives
     * its device list.
     */
    interface DeviceScanner {

        void stopScan();

        boolean isScaning();

        List<KMBluetoothDevice> getDevicesList();
    }

}
