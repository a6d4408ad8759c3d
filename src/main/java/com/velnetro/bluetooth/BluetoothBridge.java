/*
 * Keeps the link to one remote device. connect() opens a socket through the injected socket
 * factory and hands it to a StreamChannel made once by the channel factory; both write overloads
 * go to that same channel. Channel events come back through the StreamEmit built in the
 * constructor and are forwarded to the shared Dispatcher, with this bridge as the source. On a
 * failed connect the exception is stored first, so it can be read back through getLatestException.
 * The integer state, the callback and the latest read packet are plain fields set from outside
 * through their setters, and getConnectState maps the state codes onto Connect_State.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 负责与 一个 远程蓝牙设备的通信和维护连接
 */
public final class BluetoothBridge implements BluetoothSession {
    private static final UUID WELL_KNOW_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * 蓝牙已经初始化
     */
    public static final int STATE_INIT = 0;
    /**
     * Stores the raw code with no check; getConnectState reports any value outside the five STATE_
     * constants as UN_CONNECT.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * 蓝牙正在连接。
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 蓝牙已经连接。
     */
    public static final int STATE_CONNECTED = 2;
    /**
     * 蓝牙连接失败。
     */
    public static final int STATE_CONNECT_FAIL = -1;
    /**
     * 蓝牙断开连接。
     */
    public static final int STATE_DISCONNECT = -2;
    private static final String TAG = "BluetoothBridge";
    public BluetoothCallBack callBack;
    final private KMBluetoothDevice device;
    final private Dispatcher dispatcher;
    final private BluetoothSocketFactory socketFactory;
    final private StreamChannel.Factory factory;
    /**
     * Holds the exception passed to the emit's onConnectFail and is overwritten by each later
     * failure; the emit's onConnectSuccess leaves it as it is.
     */
    private Exception latestException;

    public final BluetoothCallBack getCallBack() {
        return this.callBack;
    }

    public final void setCallBack(BluetoothCallBack callBack) {
        this.callBack = callBack;
    }

    public final Exception getLatestException() {
        return this.latestException;
    }

    public final void setLatestException(Exception exception) {
        this.latestException = exception;
    }


    private boolean mQuit;
    private int state;
    private ReadPacket readPacket;

    public final ReadPacket getReadPacket() {
        return this.readPacket;
    }

    public final void setReadPacket(ReadPacket readPacket) {
        this.readPacket = readPacket;
    }

    public final int getState() {
        return state;
    }


    public BluetoothBridge(KMBluetoothDevice device, Dispatcher dispatcher, BluetoothSocketFactory bluetoothSocketFactory, StreamChannel.Factory factory) {
        super();
        this.device = device;
        this.dispatcher = dispatcher;
        this.socketFactory = bluetoothSocketFactory;
        this.factory = factory;
        // The channel is created once per bridge and is final, so every connect and write on this
        // bridge uses the same channel instance.
        this.channel = factory.create();
        // Adapts the channel's events to dispatcher calls. Each event passes this bridge, not the
        // socket, so the dispatcher side identifies the connection by its bridge.
        this.emit = new StreamChannel.StreamEmit() {

            @Override
            public void onNext(ReadPacket packet) {

                dispatcher.notifyReadData(BluetoothBridge.this, packet);
            }

            @Override
            public void onConnectSuccess(BluetoothSocket socket) {
                dispatcher.notifyConnect(BluetoothBridge.this, true);
            }

            @Override
            public void onConnectFail(BluetoothSocket socket, Exception e) {
                // Stored before the dispatcher is notified, so code reacting to the failure
                // already sees this exception through getLatestException and not an older one.
                setLatestException(e);
                dispatcher.notifyConnect(BluetoothBridge.this, false);
            }

            @Override
            public void onDisconnect() {
                dispatcher.notifyDisconnect(BluetoothBridge.this);
            }
        };
    }

    @Override
    public IBluetoothManager.Connect_State getConnectState() {

        // STATE_CONNECT_FAIL (-1) and STATE_DISCONNECT (-2) both map to UN_CONNECT, the same as
        // STATE_INIT (0). A caller cannot tell a failure from a clean disconnect through this
        // method.
        switch (state) {
            case STATE_INIT:
            case STATE_CONNECT_FAIL:
            case STATE_DISCONNECT:
                return IBluetoothManager.Connect_State.UN_CONNECT;
            case STATE_CONNECTING:
                return IBluetoothManager.Connect_State.CONNECT_ING;
            case STATE_CONNECTED:
                return IBluetoothManager.Connect_State.IS_CONNECTED;
            default:
                return IBluetoothManager.Connect_State.UN_CONNECT;
        }
    }

    @Override
    public KMBluetoothDevice device() {
        return device;
    }


    @Override
    public ReadPacket getData() {
        return readPacket;
    }


    public final KMBluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * 连接设备
     */
    public final void connect(int socketNumber) {
        // A quit bridge is only logged here; unlike the write methods, the connect attempt still
        // goes ahead.
        if (mQuit) {
            Log.e(TAG, "bridge quit!  , connect, " + BluetoothBridge.this);
        }
        // The socket is opened through the injected factory from socketNumber and the wrapped
        // platform device.
        BluetoothSocket connectSocket = socketFactory.openSocket(socketNumber, device.getBluetoothDevice());
        // The start notification goes out before channel.open, so it comes before any success or
        // failure the channel reports through emit.
        dispatcher.notifyStartConnect(this);
        try {
            // Any exception thrown by open is printed and swallowed. connect itself returns
            // normally either way and reports nothing to its caller.
            channel.open(connectSocket, emit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final StreamChannel channel;
    private final StreamChannel.StreamEmit emit;


    @Override
    public void write(Packet packet) throws IOException {
        if (mQuit) {
            Log.e(TAG, "bridge quit!  , write, " + BluetoothBridge.this);
        } else {
            // The single packet is wrapped in a one-element list, so both overloads reach the
            // channel through the same write(List) call.
            channel.write(Arrays.asList(packet));
        }
    }

    @Override
    public void write(List<Packet> packets) throws IOException {
        if (mQuit) {
            Log.e(TAG, "bridge quit!  , write, " + BluetoothBridge.this);
        } else {
            channel.write(packets);
        }
    }

    /**
     * 断开蓝牙连接
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect:" + device.desc());
        try {
            // An IOException from close is printed and swallowed. This method neither changes
            // state nor notifies the dispatcher itself.
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
