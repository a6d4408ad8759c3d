package com.velnetro.bluetooth;

import android.content.Context;

/**
 * @创建BlueTooth Manager类
 * 参见 {@link IBluetoothManager}
 *      {@link KMBluetoothFactory}
 */
public class KMBluetoothFactory {

    /**
     * A new manager per call; the plugin calls this once and keeps the result.
     */
    public static IBluetoothManager get(Context context) {
        return new BluetoothManagerV15Impl(context);
    }
}
