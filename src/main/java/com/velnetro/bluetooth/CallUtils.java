package com.velnetro.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls hidden BluetoothDevice methods by reflection.
 */
public class CallUtils {

    /**
     * Returns the RFCOMM socket to device on the given channel, from the hidden
     * createRfcommSocket(int). A failure is rethrown unchecked with the cause's message, so the
     * caller's connect reports it.
     */
    public static BluetoothSocket callByReflect(int socketNumber, BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createRfcommSocket", int.class);
            return (BluetoothSocket) method.invoke(device, socketNumber);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
