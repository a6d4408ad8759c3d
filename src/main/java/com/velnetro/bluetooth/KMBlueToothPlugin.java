/*
 * Bridges a Cordova JavaScript layer to an IBluetoothManager so the page can scan for, connect to
 * and print through a Bluetooth device. execute routes each action string to a handler, and the
 * handlers share three pieces of state: the lazily created manager, the current scanner and the
 * current session wrapper. Scanning, connecting and printing run on the UI thread, and replies go
 * out through postMessage, which leaves the JS callback open for progress events (scan, connect)
 * or closes it for one-shot answers. init or a scan must run before connect, because both create
 * the manager. init also reconnects to the device that PreferenceUtils saved after the last
 * successful connection, and print needs a connected session.
 */
package com.velnetro.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMBlueToothPlugin extends CordovaPlugin {
    public static final String TAG = "PdaBluetooth";
    /**
     * Scan progress codes 1 and 2 are sent under this key, while connection codes go under
     * "status", so the shared values 1 and 2 do not clash.
     */
    public static final String KEY_SCAN_STATUS = "scan_status";
    public static final int CALLBACK_SCAN_ING = 1;
    public static final int CALLBACK_SCAN_FINISH = 2;
    /**
     * Connection status codes sent under the "status" key; parseStatus turns 1 to 4 into labels,
     * and 0 and 5 fall through to its default.
     */
    public static final int CALLBACK_BLUETOOTH_DISENBLE = 0;
    public static final int CALLBACK_CONNECTING_STATUS = 1;
    public static final int CALLBACK_SUCCESS_STATUS = 2;
    public static final int CALLBACK_DISCONNECT_STATUS = 4;
    public static final int CALLBACK_FAILED_STATUS = 3;
    public static final int CALLBACK_NO_CONNECT = 5;
    public static final String METHOD_INIT = "bl_init";
    public static final String METHOD_START_SCAN = "bl_start_scan";
    public static final String METHOD_STOP_SCAN = "bl_stop_scan";
    public static final String METHOD_GET_DEVICES = "bl_get_scan_devices";
    public static final String METHOD_CONNECT = "bl_connect";
    public static final String METHOD_DISCONNECT = "bl_disconnect";
    public static final String METHOD_PRINT = "bl_print";
    public static final String METHOD_RELEASE = "bl_release";
    /**
     * Created on demand by init or startScan; connect calls it without a null check, so connect
     * before either fails inside its catch and reports a connection error.
     */
    private IBluetoothManager bluetoothManager;
    /**
     * Null when the device has no Bluetooth hardware, which every entry check reports as an error.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written on the UI thread and read by startScan on the thread that calls execute, hence
     * volatile; set to null by stopScan and release.
     */
    private volatile IBluetoothManager.DeviceScanner deviceScanner;
    /**
     * The session currently being connected or already connected, paired with its callback;
     * connect replaces it and release clears it.
     */
    SessionWrapper mSession;
    public static final String BUSINESS_PRINT = "print";
    public static final String BUSINESS_WEIGHT = "weight";
    /**
     * Encoding used to turn print text into bytes.
     */
    public static final String CHARSET = "gb2312";

    public KMBlueToothPlugin() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(TAG, "call construction");
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        if (METHOD_INIT.equals(action)) {
            init(callbackContext);
        } else if (METHOD_START_SCAN.equals(action)) {
            startScan(callbackContext);
        } else if (METHOD_STOP_SCAN.equals(action)) {
            stopScan(callbackContext);
        } else if (METHOD_GET_DEVICES.equals(action)) {
            getScanResult(callbackContext);
        } else if (METHOD_CONNECT.equals(action)) {
            // connect runs on the UI thread, the same thread that tryConnectPreDevice and release
            // use to touch mSession.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    connect(callbackContext, args);
                }
            });
        } else if (METHOD_DISCONNECT.equals(action)) {
            disconnect(callbackContext, args);
        } else if (METHOD_RELEASE.equals(action)) {
            release(callbackContext);
        } else if (METHOD_PRINT.equals(action)) {
            print(callbackContext, args);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order (adapter present, adapter enabled, location permission), and the
     * first failing check sends an error. When all three pass, it tries to reconnect to the saved
     * device.
     */
    public void init(CallbackContext callbackContext) {
        if (bluetoothManager == null) {
            bluetoothManager = KMBluetoothFactory.get(cordova.getActivity().getApplicationContext());
        }
        if (mBluetoothAdapter == null) {
            callbackContext.error("设备上没有发现有蓝牙设备");
        } else if (!mBluetoothAdapter.isEnabled()) {
            callbackContext.error("蓝牙没有打开，请先打开蓝牙");
        } else if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cordova.requestPermission(KMBlueToothPlugin.this, 1001, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            });
            // The error goes out right away; the permission request only starts, so the caller has
            // to call init again once the permission is granted.
            callbackContext.error("使用蓝牙功能需要先授予示例PDA相应权限");
        } else {
            try {
                tryConnectPreDevice(callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the name, address and business that PreferenceUtils saved after the last successful
     * connection. loadPreDevice returns either three non-empty strings or an empty array.
     */
    private void tryConnectPreDevice(CallbackContext callbackContext) throws JSONException {
        String[] predevice = PreferenceUtils.loadPreDevice(cordova.getActivity().getApplicationContext());
        // An empty array skips this branch and the reply is {"status":5}, meaning no saved device.
        if (predevice != null && predevice.length >= 3) {
            String devicename = predevice[0];
            String address = predevice[1];
            String business = predevice[2];
            Log.d(TAG, "tryConnectPreDevice : " + devicename + " , " + address + " , " + business);
            if (!TextUtils.isEmpty(devicename) && !TextUtils.isEmpty(address) && !TextUtils.isEmpty(business)) {
                try {
                    // On the UI thread, like bl_connect, so that only the UI thread replaces
                    // mSession.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            connect(callbackContext, devicename, address, business);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Empty fields are answered with an empty object and the callback is closed.
                postMessage(callbackContext, new JSONObject(), false);
                Log.d(TAG, "address : " + address + "is invalid");
            }
        } else {
            JSONObject obj = new JSONObject();
            obj.put("status", CALLBACK_NO_CONNECT);
            postMessage(callbackContext, obj, false);
        }
    }

    /**
     * Same checks as init, but it returns whether the caller may go on and does not switch threads
     * for the permission request.
     */
    private boolean checkEnable(CallbackContext callbackContext) {
        boolean enable = false;
        if (mBluetoothAdapter == null) {
            callbackContext.error("设备上没有发现有蓝牙设备");
        } else if (!mBluetoothAdapter.isEnabled()) {
            callbackContext.error("蓝牙没有打开，请先打开蓝牙");
        } else if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermission(this, 1001, Manifest.permission.ACCESS_FINE_LOCATION);
            callbackContext.error("使用蓝牙功能需要先授予示例PDA相应权限");
        } else {
            enable = true;
        }
        return enable;
    }

    /**
     * If a scan is already running, it only reports scan_status 1 and does not start a second one.
     */
    public void startScan(CallbackContext callbackContext) {
        if (checkEnable(callbackContext)) {
            if (deviceScanner != null && deviceScanner.isScaning()) {
                try {
                    postMessage(callbackContext, new JSONObject().put(KEY_SCAN_STATUS, CALLBACK_SCAN_ING));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A scan before init makes the manager, as init does.
                if (bluetoothManager == null) {
                    bluetoothManager = KMBluetoothFactory.get(cordova.getActivity().getApplicationContext());
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scanner is stored so that stopScan, getScanResult and release can
                        // reach it. onStart sends scan_status 1 and onFinish sends 2, and both
                        // keep the callback open for further events.
                        deviceScanner = bluetoothManager.startScan(null,
                                new IBluetoothManager.ScanCallBack() {
                                    @Override
                                    public void onStart() {
                                        try {
                                            postMessage(callbackContext, new JSONObject().put(KEY_SCAN_STATUS, CALLBACK_SCAN_ING));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        try {
                                            postMessage(callbackContext, new JSONObject().put(KEY_SCAN_STATUS, CALLBACK_SCAN_FINISH));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Stops the scan on the UI thread and drops the scanner, so a later bl_get_scan_devices
     * returns an empty array.
     */
    private void stopScan(CallbackContext callbackContext) {
        if (checkEnable(callbackContext)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (deviceScanner != null) {
                        deviceScanner.stopScan();
                        deviceScanner = null;
                    }
                }
            });
            // This reply is sent before the runnable has stopped the scan.
            postMessage(callbackContext, new JSONObject(), false);
        }
    }

    /**
     * Reports the session state as a device JSON: connecting gives 1, connected gives 2 and any
     * other state gives 4. With no session the reply is {"status":4} with no name or address.
     */
    public void getConnectState(CallbackContext callbackContext) {
            try {
                if (mSession == null) {
                    JSONObject j = new JSONObject();
                    j.put("status", CALLBACK_DISCONNECT_STATUS);
                    postMessage(callbackContext, j, false);
                } else {
                    BluetoothSession session = mSession.session();
                    IBluetoothManager.Connect_State state = session.getConnectState();
                    switch (state) {
                        case CONNECT_ING:
                            postMessage(callbackContext, session.device().toJson(CALLBACK_CONNECTING_STATUS), false);
                            break;
                        case IS_CONNECTED:
                            postMessage(callbackContext, session.device().toJson(CALLBACK_SUCCESS_STATUS), false);
                            break;
                        case UN_CONNECT:
                            postMessage(callbackContext, session.device().toJson(CALLBACK_DISCONNECT_STATUS), false);
                            break;
                        default:
                            postMessage(callbackContext, session.device().toJson(CALLBACK_DISCONNECT_STATUS), false);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error("JSONException");
            }
    }

    /**
     * Always succeeds: without a scanner it returns [], otherwise it returns one object per device
     * found so far.
     */
    public void getScanResult(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                if (deviceScanner != null) {
                    List<KMBluetoothDevice> list = deviceScanner.getDevicesList();
                    for (int i = 0; i < list.size(); i++) {
                        KMBluetoothDevice d = list.get(i);
                        // toJson() fills status with -1, since a scanned device has no connection
                        // status.
                        array.put(d.toJson());
                    }
                    callbackContext.success(array);
                } else {
                    callbackContext.success(array);
                }
            }
        });
    }

    /**
     * Disconnects without releasing, so the wrapper and its callback stay in mSession and a later
     * connect sees the session's state. The status 4 reply is sent before the runnable runs.
     */
    private void disconnect(CallbackContext callbackContext, final CordovaArgs args) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mSession != null) {
                    mSession.disconnect(false);
                }
            }
        });
        try {
            JSONObject obj = new JSONObject();
            obj.put("status", CALLBACK_DISCONNECT_STATUS);
            postMessage(callbackContext, obj, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the arguments [name, address, business]; a missing one raises JSONException and is
     * reported as a parameter error.
     */
    private void connect(CallbackContext callbackContext, final CordovaArgs args) {
        if (checkEnable(callbackContext)) {
            try {
                String devicename = args.getString(0);
                String address = args.getString(1);
                String biz = args.getString(2);
                connect(callbackContext, devicename, address, biz);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error("连接失败：参数错误");
            }
        }
    }


    /**
     * Reuses the current session when it is connecting or connected to the same name and address.
     * A session to another device is disconnected with its callback disposed, and a session in
     * UN_CONNECT is dropped. It then looks the device up and starts a new session whose callback
     * keeps reporting through callbackContext.
     */
    private void connect(CallbackContext callbackContext, String devicename, String address, final String business) {
        Log.d(TAG, "connect device :" + devicename + " , address : " + address + " , business: " + business);
        try {
            if (mSession != null) {
                BluetoothSession session = mSession.session();
                IBluetoothManager.Connect_State state = session.getConnectState();
                // For example, a second bl_connect for the device that is already connecting gets
                // status 1 and returns without opening a new connection.
                if (state == IBluetoothManager.Connect_State.CONNECT_ING) {
                    if (session.device().isSameTo(devicename, address)) {
                        postMessage(callbackContext, session.device().toJson(CALLBACK_CONNECTING_STATUS), false);
                        return;
                    } else {
                        // The local state stays CONNECT_ING, so the IS_CONNECTED check below does
                        // not fire again for this session.
                        mSession.disconnect(true);
                        mSession = null;
                    }
                }
                if (state == IBluetoothManager.Connect_State.IS_CONNECTED) {
                    if (session.device().isSameTo(devicename, address)) {
                        postMessage(callbackContext, session.device().toJson(CALLBACK_SUCCESS_STATUS), false);
                        return;
                    } else {
                        mSession.disconnect(true);
                        mSession = null;
                    }
                }
                if (state == IBluetoothManager.Connect_State.UN_CONNECT){
                    mSession = null;
                }
            }
            // The scan result is searched first. If the device was not seen in a scan, it is built
            // from the address alone, which checkBluetoothAddress accepts only in uppercase
            // colon-separated form.
            KMBluetoothDevice device = bluetoothManager.findDeviceFromScanResult(devicename, address);
            if (device == null) {
                Log.d(TAG, "not find device : namefrom scan result ");
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
                    if (remoteDevice != null) {
                        device = new KMBluetoothDevice(remoteDevice);
                        Log.d(TAG, "find device from remote device");
                    }else {
                        Log.d(TAG, "not find device from remote device!!!");
                    }
                }
            }

            if (device == null) {
                System.out.println("连接失败蓝牙设备未找到:" + devicename + "," + address);
                callbackContext.error("连接失败：蓝牙设备未找到");
            } else {
                // On success the device and business are saved, so the next init reconnects to
                // them on its own.
                CordovaBluetoothCallBack cb = new CordovaBluetoothCallBack(callbackContext, device) {
                    @Override
                    public void onConnectSuccess(KMBluetoothDevice device, int mtu) {
                        super.onConnectSuccess(device, mtu);
                        //记录当前连接的device，方便重启后自动连接
                        PreferenceUtils.save(cordova.getActivity().getApplicationContext(), device.name, device.address, business);
                    }

                    @Override
                    public void onRead(ReadPacket data) {
                        super.onRead(data);
                    }
                };
                // The business string picks the channel factory; see getBusinessFactory.
                BluetoothSession newSession = bluetoothManager.connect(device, 1, cb, getBusinessFactory(business));
                mSession = new SessionWrapper(newSession, cb);
                JSONObject r = device.toJson(CALLBACK_CONNECTING_STATUS);
                // Sends status 1 and keeps the callback open, so cb can deliver the later success
                // or failure on the same JS callback.
                postMessage(callbackContext, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("连接失败：" + e.getMessage());
        }
    }

    /**
     * mSession is checked before scheduling and again inside the runnable, because release may
     * clear it on the UI thread in between.
     */
    private void print(CallbackContext callbackContext, final CordovaArgs args) {
        if (mSession == null) {
            callbackContext.error("请先连接设备");
        } else {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSession == null) {
                        callbackContext.error("请先连接设备");
                    } else {
                        BluetoothSession session = mSession.session();
                        if (session.getConnectState() != IBluetoothManager.Connect_State.IS_CONNECTED) {
                            callbackContext.error("请先连接设备");
                        } else {
                            try {
                                // Arguments 0 and 1 are only fetched so that a call with too few
                                // arguments fails as a parameter error.
                                args.getString(0);
                                args.getString(1);
                                String printCount = args.getString(2);
                                // A non-numeric count goes to the NumberFormatException branch. A
                                // count of 0 or less writes an empty list.
                                int count = Integer.parseInt(printCount);
                                List<Packet> packetList = new ArrayList<>();
                                String text = args.getString(3);
                                for (int i = 0; i < count; i++) {
                                    // Each copy is a separate packet. For example, count "2" with
                                    // text "abc" writes two packets, each holding the gb2312 bytes
                                    // of "abc". An unsupported charset is an IOException and lands
                                    // in the print error branch.
                                    Packet p = new Packet(text.getBytes(CHARSET));
                                    packetList.add(p);
                                }
                                mSession.session().write(packetList);
                                JSONObject json = new JSONObject();
                                json.put("message", "开始打印,count :" + count + " text : " + text);
                                // Confirms that the write was handed to the session, not that the
                                // printer finished, and closes the callback.
                                postMessage(callbackContext, json, false);
                            } catch (JSONException e) {
                                callbackContext.error("参数错误:" + e.getMessage());
                                e.printStackTrace();
                            } catch (IOException e) {
                                callbackContext.error("打印错误:" + e.getMessage());
                                e.printStackTrace();
                            } catch (NumberFormatException e) {
                                callbackContext.error("参数错误: printCount" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops the scan, disconnects the session without disposing its callback, then all manager
     * connections. bluetoothManager is still null if neither init nor a scan ran. The reply is sent
     * before the runnable runs.
     */
    private void release(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (deviceScanner != null) {
                    deviceScanner.stopScan();
                    deviceScanner = null;
                }
                if (mSession != null) {
                    mSession.session().disconnect();
                    mSession = null;
                }
                if (bluetoothManager != null) {
                    bluetoothManager.disconnectAll();
                }
            }
        });
        postMessage(callbackContext, new JSONObject(), false);
    }

    /**
     * Maps connection codes to display labels. Any other code becomes "status " plus the number,
     * so 5 gives "status 5".
     */
    public static String parseStatus(int status) {
        String statusStr = "";
        switch (status) {
            case CALLBACK_CONNECTING_STATUS:
                statusStr = "连接中";
                break;
            case CALLBACK_SUCCESS_STATUS:
                statusStr = "连接成功";
                break;
            case CALLBACK_FAILED_STATUS:
                statusStr = "连接失败";
                break;
            case CALLBACK_DISCONNECT_STATUS:
                statusStr = "已断开";
                break;
            default:
                statusStr = "status " + status;
        }
        return statusStr;
    }

    /**
     * Keeps the JS callback alive so more results can follow on it, as for scan events and
     * connection progress.
     */
    static void postMessage(CallbackContext callbackContext, JSONObject jsonObject) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                jsonObject);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * With keep false, the callback closes after this result.
     */
    static void postMessage(CallbackContext callbackContext, JSONObject jsonObject, boolean keep) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                jsonObject);
        pluginResult.setKeepCallback(keep);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * "print" selects a write channel. "weight", any other string and null all get the default
     * channel, and calling equals on the constant makes null safe here.
     */
    static StreamChannel.Factory getBusinessFactory(String businessId) {
        StreamChannel.Factory factory;
        if (BUSINESS_PRINT.equals(businessId)) {
            factory = WriteStreamChannel.factory();
        } else if (BUSINESS_WEIGHT.equals(businessId)) {
            factory = DefaultStreamChannel.factory();
        } else {
            factory = DefaultStreamChannel.factory();
        }
        return factory;
    }

    /**
     * Keeps each session together with the callback created for it, so that replacing the session
     * can dispose that callback as well.
     */
    private static class SessionWrapper {
        private BluetoothSession mSession;
        CordovaBluetoothCallBack mCallBack;
        public SessionWrapper(BluetoothSession session, CordovaBluetoothCallBack callBack) {
            this.mCallBack = callBack;
            this.mSession = session;
        }

        public BluetoothSession session(){
            return this.mSession;
        }

        /**
         * With release true, the callback is disposed before the session disconnects.
         * disconnect(false) leaves the callback alone.
         */
        public void disconnect(boolean release) {
            if (release){
                mCallBack.dispose();
            }
            mSession.disconnect();
        }
    }
}
