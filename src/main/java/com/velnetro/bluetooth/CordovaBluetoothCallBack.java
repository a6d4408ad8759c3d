/*
 * Turns connection and read events for one device into JSON messages posted to a Cordova
 * CallbackContext through KMBlueToothPlugin.postMessage. Each message is the device's toJson for a
 * status constant, and read events add a read_packet field. Start events are only logged. Once
 * dispose() is called, every event is still logged but no message is posted, and this class has no
 * way to clear that flag.
 */
package com.velnetro.bluetooth;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaBluetoothCallBack implements BluetoothCallBack {

    private static final String TAG = "CordovaCallBack";

    /**
     * Fixed for the object's lifetime, so every message from this instance goes to the same
     * Cordova callback.
     */
    final CallbackContext mCallBack;
    final KMBluetoothDevice device;
    boolean mDispose;

    public CordovaBluetoothCallBack(CallbackContext callbackContext, KMBluetoothDevice device) {
        mCallBack = callbackContext;
        this.device=device;
    }

    /**
     * Stops all later posts from this instance; any events still arriving are only logged.
     */
    public void dispose() {
        mDispose = true;
        log("dispose");
    }

    @Override
    public void onRead(ReadPacket packet) {
        log("onRead");
        if (!mDispose) {
            // Uses the same status as onConnectSuccess. Read messages are told apart only by
            // the added read_packet field.
            JSONObject object = device.toJson(KMBlueToothPlugin.CALLBACK_SUCCESS_STATUS);
            try {
                // If put throws a JSONException, it is printed and this read message is not
                // posted.
                object.put("read_packet", packet.string());
                KMBlueToothPlugin.postMessage(mCallBack, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartConnect(KMBluetoothDevice device) {
        log("onStartConnect:" + device.desc());
    }

    @Override
    public void onConnectFail(KMBluetoothDevice device, int socketNumber, Exception latestException) {
        log("onConnectFail:" + device.desc());
        if(!mDispose){
            KMBlueToothPlugin.postMessage(mCallBack, device.toJson(KMBlueToothPlugin.CALLBACK_FAILED_STATUS));
        }
    }

    @Override
    public void onConnectSuccess(KMBluetoothDevice device, int socketNumber) {
        log("onConnectSuccess:" + device.desc());
        Log.d(TAG,"Thread name :"+Thread.currentThread().getName());
        if(!mDispose){
            KMBlueToothPlugin.postMessage(mCallBack, device.toJson(KMBlueToothPlugin.CALLBACK_SUCCESS_STATUS));
        }
    }

    @Override
    public void onDisconnect(KMBluetoothDevice device) {
        log("onDisconnect:" + device.desc());
        if(!mDispose){
            KMBlueToothPlugin.postMessage(mCallBack, device.toJson(KMBlueToothPlugin.CALLBACK_DISCONNECT_STATUS));
        }
    }

    private void log(String msg){
        Log.d(TAG, "CordovaBluetoothCallBack:"+msg);
    }
}
