/*
 * Moves Bluetooth bridge events from any thread onto the main thread. Each notify method posts a
 * Message to a Handler on the main Looper, and the handler sets the bridge's state and calls its
 * callback there. Reads are coalesced: each read stores the packet on the bridge and adds the
 * bridge to a pending list. One delayed batch message is scheduled at a time and delivers onRead
 * to every pending bridge about a second later. The pending list is touched only by the handler,
 * so only on the main thread.
 */
package com.velnetro.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

public class Dispatcher {

    public static final String TAG = "Dispatcher";
    /**
     * These are the what codes. Only the handler itself sends MSG_BATCH_NOTIFY_READ; no notify
     * method does.
     */
    public static final int MSG_CONNECT          = 100;
    public static final int MSG_READ_DATA        = 101;
    public static final int MSG_BATCH_NOTIFY_READ= 102;
    public static final int MSG_DISCONNECT       = 103;
    public static final int MSG_START_CONNECT       = 104;

    /**
     * Sent in arg1 of MSG_CONNECT.
     */
    public static final int CONNECT_FAILURE= 0;
    public static final int CONNECT_SUCCESS= 1;
    private boolean mQuit = false;
    private DispatcherHandler mMainHandler;
    /**
     * Holds bridges with a packet not yet delivered, each listed once; the handler clears it on
     * every batch.
     */
    private ArrayList<BluetoothBridge> pendingNotifyTask = new ArrayList<>();

    public Dispatcher(){
        // Binding to the main Looper means every callback below runs on the main thread, whichever
        // thread calls a notify method.
        mMainHandler = new DispatcherHandler(Looper.getMainLooper(),this);
    }

    public void notifyConnect(BluetoothBridge bridge, Boolean success) {
        Message message = mMainHandler.obtainMessage(MSG_CONNECT);
        if(success) {
            message.arg1 = CONNECT_SUCCESS;
        }else{
            message.arg1 = CONNECT_FAILURE;
        }
        message.obj = bridge;
        message.sendToTarget();
    }

     public void notifyReadData(BluetoothBridge bridge, ReadPacket readPacket) {
        Pair<BluetoothBridge, ReadPacket> pair = new Pair<>(bridge, readPacket);
        // A Message has one object slot, so the bridge and its packet travel together as a Pair.
        Message message = mMainHandler.obtainMessage(MSG_READ_DATA,pair);
         message.sendToTarget();
    }


    public void notifyDisconnect(BluetoothBridge bridge) {
        Message message = mMainHandler.obtainMessage(MSG_DISCONNECT,bridge);
        message.sendToTarget();
    }

    public void notifyStartConnect(BluetoothBridge bridge) {
        Message message = mMainHandler.obtainMessage(MSG_START_CONNECT,bridge);
        message.sendToTarget();
    }

    /**
     * Queued MSG_CONNECT and MSG_DISCONNECT messages are left in place, so their callbacks can
     * still run after stop.
     */
    public void stop() {
        mQuit = true;
        mMainHandler.removeMessages(MSG_BATCH_NOTIFY_READ);
        mMainHandler.removeMessages(MSG_READ_DATA);
        mMainHandler.removeMessages(MSG_START_CONNECT);
    }


    static class DispatcherHandler extends Handler {
        Dispatcher dispatcher;

        DispatcherHandler(Looper looper, Dispatcher dispatcher) {
            super(looper);
            this.dispatcher = dispatcher;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first; this class does not override handleMessage, so the
            // switch below does the work.
            super.dispatchMessage(msg);
            BluetoothBridge bluetoothBridge;
            ArrayList<BluetoothBridge> buffer;
            switch (msg.what) {
                case MSG_CONNECT:
                    Log.d(TAG,"MSG_CONNECT");
                    BluetoothBridge blueBridge= (BluetoothBridge) msg.obj;
                    // Any arg1 other than CONNECT_SUCCESS counts as a failure.
                    if(CONNECT_SUCCESS == msg.arg1) {
                        blueBridge.setState(BluetoothBridge.STATE_CONNECTED);
                        blueBridge.callBack.onConnectSuccess(blueBridge.getDevice(),1);
                    }else  {
                        blueBridge.setState(BluetoothBridge.STATE_CONNECT_FAIL);
                        blueBridge.callBack.onConnectFail(blueBridge.getDevice(),1,blueBridge.getLatestException());
                    }
                    break;
                case MSG_START_CONNECT:
                    Log.d(TAG,"MSG_START_CONNECT");
                    BluetoothBridge startingBridge= (BluetoothBridge) msg.obj;
                    startingBridge.setState(BluetoothBridge.STATE_CONNECTING);
                    startingBridge.callBack.onStartConnect(startingBridge.getDevice());
                    break;
                case MSG_READ_DATA:
                    Log.d(TAG,"MSG_READ_DATA");
                    Pair<BluetoothBridge,ReadPacket> pair = (Pair<BluetoothBridge, ReadPacket>) msg.obj;
                    bluetoothBridge = pair.first;
                    ReadPacket readPacket = pair.second;
                    // The packet is stored even when the bridge is not IS_CONNECTED; only
                    // scheduling is skipped. A newer packet overwrites one not yet delivered, so
                    // three packets within the second give one onRead carrying the third.
                    bluetoothBridge.setReadPacket(readPacket);
                    if (bluetoothBridge.getConnectState() == IBluetoothManager.Connect_State.IS_CONNECTED) {
                        if (!this.dispatcher.pendingNotifyTask.contains(bluetoothBridge)) {
                            this.dispatcher.pendingNotifyTask.add(bluetoothBridge);
                        }

                        // Batch read notifications, delivering at most once per second
                        if (!this.hasMessages(MSG_BATCH_NOTIFY_READ)) {
                            this.sendEmptyMessageDelayed(MSG_BATCH_NOTIFY_READ, 1000L);
                        }
                    }
                    break;
                case MSG_BATCH_NOTIFY_READ:
                    Log.d(TAG,"MSG_BATCH_NOTIFY_READ");
                    // Copying first lets the shared list be cleared before any callback runs.
                    buffer = new ArrayList<>();
                    // Each batch calls onRead once for every bridge that read since the last batch,
                    // with its latest packet, and then starts an empty pending list.
                    buffer.addAll(this.dispatcher.pendingNotifyTask);
                    this.dispatcher.pendingNotifyTask.clear();
                    for (BluetoothBridge pendingBridge : buffer) {
                        // The try block keeps one failing callback from stopping the rest of the
                        // batch.
                        try {
                            pendingBridge.callBack.onRead(pendingBridge.getReadPacket());
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DISCONNECT:
                    Log.d(TAG,"MSG_DISCONNECT");
                    // This is the shared list itself, not a copy, so the removal below changes
                    // pendingNotifyTask.
                    buffer = this.dispatcher.pendingNotifyTask;
                    // A disconnect drops only that bridge's pending read, and cancels the scheduled
                    // batch when no other bridge is waiting.
                    buffer.remove(msg.obj);
                    if (buffer.isEmpty()) {
                        this.removeMessages(MSG_BATCH_NOTIFY_READ);
                    }
                    BluetoothBridge disconnectedBridge = (BluetoothBridge)msg.obj;
                    // The state change and onDisconnect happen whether or not the bridge had a
                    // pending read.
                    disconnectedBridge.setState(BluetoothBridge.STATE_DISCONNECT);
                    disconnectedBridge.callBack.onDisconnect(disconnectedBridge.getDevice());
                    break;
            }
        }
    }

}
