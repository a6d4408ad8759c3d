package com.velnetro.bluetooth;

import android.content.Context;

/*
*创建蓝牙 Manager类
* 参见 {@link IBluetoothManager}
 */
public class KMBluetooth {

    /**
     * Builds a new BluetoothManagerV15Impl on every call; nothing is cached.
     */
    public static IBluetoothManager get(Context context){
        return new BluetoothManagerV15Impl(context);
    }
}
