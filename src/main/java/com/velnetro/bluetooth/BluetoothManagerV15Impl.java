/*
 * Manages Bluetooth connections and device discovery on the default adapter. Each connection is a
 * BluetoothBridge whose callback is a Proxy. When the Proxy's callbacks fire, it moves the bridge
 * by device address into connectingDevice on start and into connectedDevice on success, and takes
 * it out of both on failure or disconnect. It then forwards each event to the caller's local
 * callback and to every global listener. Discovery is shared: startScan starts the adapter only
 * when no scan is running, and found devices are filtered and de-duplicated into scanResult. The
 * finish broadcast notifies every registered scanner and then drops them all.
 */
package com.velnetro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BluetoothManagerV15Impl implements IBluetoothManager {
    public static final String TAG = "BluetoothManagerV15Impl";

    private BluetoothAdapter adapter;
    private Context context;
    private Dispatcher dispatcher;
    /**
     * Keyed by BluetoothDevice.getAddress(). Entries are put in and taken out only by Proxy
     * callbacks, never by connect() itself.
     */
    private final Map<String, BluetoothBridge> connectedDevice = new HashMap<>();
    private final Map<String, BluetoothBridge> connectingDevice = new HashMap<>();
    /**
     * Every listener here is called through each Proxy for start, success, failure and disconnect,
     * always after that bridge's local callback.
     */
    private final List<ConnectCallBack> globalCallBacks = new ArrayList<>();

    /**
     * Set by startScan when a new discovery begins. If it is null when the first device is found,
     * it defaults to EmptyNameFilter, and callOnStop resets it to null when discovery finishes.
     */
    private IBluetoothManager.ScanFilter mFilter = null;
    private SingBroadcastReceiver mReceiver = null;
    /**
     * Cleared only when startScan begins a new discovery, so results of a finished scan stay
     * available to findDeviceFromScanResult and the scanners until the next one.
     */
    private List<KMBluetoothDevice> scanResult = new ArrayList<>();

    public BluetoothManagerV15Impl(Context context) {
        this.context = context;
        // getDefaultAdapter returns null on hardware without Bluetooth; getBondDevices and
        // isBluetoothEnable check for that case.
        adapter = BluetoothAdapter.getDefaultAdapter();
        dispatcher = new Dispatcher();

        mReceiver = new SingBroadcastReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 发现设备
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // 结束查找
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙状态改变
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // One receiver is registered until release() and handles scan, adapter-state and ACL
        // events.
        this.context.registerReceiver(mReceiver, filter);
    }

    @Override
    public Set<KMBluetoothDevice> getBondDevices() {
        // With no adapter, a short toast is shown and an empty set is returned rather than null.
        if (adapter == null) {
            Toast.makeText(context, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return new HashSet<>();
        } else {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            Set<KMBluetoothDevice> set = new HashSet<>();
            for (BluetoothDevice d : devices) {
                set.add(new KMBluetoothDevice(d, null, 0, 0l));
            }
            return set;
        }
    }


    @Override
    public boolean isBluetoothEnable() {

        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }

        return true;
    }


    @Override
    public BluetoothSession connect(KMBluetoothDevice device, int socketNumber, BluetoothCallBack localCallBack) {

        // Uses DefaultStreamChannel's factory for the bridge's channel.
        return connect(device, socketNumber, localCallBack, DefaultStreamChannel.factory());
    }


    @Override
    public BluetoothSession connect(KMBluetoothDevice device, int socketNumber, BluetoothCallBack localCallBack, StreamChannel.Factory connectFactory) {
        // Connected is checked before connecting. A bridge already present for this address is
        // returned as it is, and the socketNumber, localCallBack and connectFactory passed in are
        // ignored for it.
        String address = device.getBluetoothDevice().getAddress();
        if (connectedDevice.containsKey(address)) {
            return connectedDevice.get(address);
        } else if (connectingDevice.containsKey(address)) {
            return connectingDevice.get(address);
        } else {
            // The new bridge uses the shared dispatcher and BluetoothSocketFactory.FACTORY. It is
            // not put into either map here; it enters connectingDevice only when its Proxy
            // receives onStartConnect.
            BluetoothBridge bridge = new BluetoothBridge(device, dispatcher, BluetoothSocketFactory.FACTORY, connectFactory);
            // The Proxy is installed before connect is called, so it is already the bridge's
            // callback when the connect attempt begins.
            BluetoothCallBack proxy = new Proxy(localCallBack, bridge);
            bridge.setCallBack(proxy);
            bridge.connect(socketNumber);
            return bridge;
        }
    }

    @Override
    public void release() {
        // All bridges are asked to disconnect before the dispatcher stops, and the receiver is
        // unregistered last. Android's unregisterReceiver throws IllegalArgumentException for a
        // receiver that is no longer registered, so a second release would throw there.
        disconnectAll();
        dispatcher.stop();
        context.unregisterReceiver(mReceiver);
    }

    /**
     * 添加全局回调
     */
    @Override
    public void addGlobalConnectStateListener(ConnectCallBack callBack) {
        globalCallBacks.add(callBack);
    }


    @Override
    public void disconnect(KMBluetoothDevice device) {
        // Only connected bridges are looked up, so a device that is still connecting is left
        // alone; disconnectAll covers both maps.
        BluetoothBridge bridge = connectedDevice.get(device.getBluetoothDevice().getAddress());
        if (bridge != null) {
            bridge.disconnect();
        }
    }

    @Override
    public final void disconnectAll() {
        // Each bridge's disconnect only closes its channel; taking the entries out of the maps is
        // left to the Proxy callbacks.
        for (BluetoothBridge b : connectedDevice.values()) {
            b.disconnect();
        }
        for (BluetoothBridge b : connectingDevice.values()) {
            b.disconnect();
        }
    }


    @Override
    public ArrayList<KMBluetoothDevice> getAllConnectedDevice() {
        Collection<BluetoothBridge> devices = connectedDevice.values();
        ArrayList<KMBluetoothDevice> temp = new ArrayList<>();
        for (BluetoothBridge b : devices) {
            temp.add(b.device());
        }

        return temp;
    }


    @Override
    public KMBluetoothDevice findDeviceFromScanResult(String name, String address) {
        // Searches a snapshot array of scanResult and returns the first device for which
        // isSameTo(name, address) is true, or null when none matches.
        KMBluetoothDevice[] devices = scanResult.toArray(new KMBluetoothDevice[scanResult.size()]);
        KMBluetoothDevice find = null;
        for (KMBluetoothDevice d : devices) {
            if (d.isSameTo(name, address)) {
                find = d;
                break;
            }
        }
        return find;
    }

    private ArrayList<DeviceScanner> mScanners = new ArrayList<>();
    /**
     * Set from startDiscovery's return value in startScan and cleared in callOnStop; every scanner
     * handle reads this one shared flag.
     */
    private volatile boolean mScaning = false;

    @Override
    public DeviceScanner startScan(ScanFilter filter, ScanCallBack callBack) {
        // When a scan is already running, the new scanner joins it: its filter argument is ignored
        // and scanResult is kept. Each scanner gets onStart right away, even when startDiscovery
        // returned false.
        DeviceScannerImpl deviceScanner = new DeviceScannerImpl();
        deviceScanner.callBack = callBack;
        if (!mScaning) {
            this.mFilter = filter;
            scanResult.clear();
            // If startDiscovery returns false, mScaning stays false, so the next startScan call
            // tries to start discovery again.
            mScaning = adapter.startDiscovery();
        }
        mScanners.add(deviceScanner);
        deviceScanner.callBack.onStart();
        return deviceScanner;
    }

    /**
     * Handle for one startScan caller. All handles share the manager's scan flag, result list and
     * adapter.
     */
    class DeviceScannerImpl implements DeviceScanner {
        ScanCallBack callBack;

        @Override
        public boolean isScaning() {
            return mScaning;
        }

        @Override
        public List<KMBluetoothDevice> getDevicesList() {
            // Returns a copy, so the caller's list does not change as more devices are found.
            return new ArrayList<>(scanResult);
        }

        @Override
        public void stopScan() {

            // Cancels the adapter's single discovery, which ends it for every scanner, not only
            // this one.
            adapter.cancelDiscovery();
        }
    }


    /**
     * Accepts a device only when getName() is neither null nor empty.
     */
    private static class EmptyNameFilter implements ScanFilter {

        @Override
        public boolean filter(BluetoothDevice device) {
            if (device.getName() != null && !device.getName().isEmpty()) {
                return true;
            }
            return false;
        }
    }

    class SingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                KMBluetoothDevice kmBluetoothDevice = new KMBluetoothDevice(device);
                // Short.MIN_VALUE is the value used when the RSSI extra is absent. The RSSI and
                // the class extra are only logged.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Parcelable obj = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                Log.d(TAG, "found devices: " + kmBluetoothDevice.desc() + " , rssi:" + rssi + " EXTRA_CLASS:" + obj);
                // Covers a found broadcast while no filter is set, for example when startScan was
                // given null.
                if (mFilter == null) {
                    mFilter = new EmptyNameFilter();
                }

                // A device is dropped when any entry already in scanResult matches its name and
                // address. The stored entry is a fresh wrapper, not kmBluetoothDevice.
                if (mFilter.filter(device)) {
                    // 判断是否和已经有的设备重复，重复的话就舍弃掉。
                    boolean flag=false;
                    for (KMBluetoothDevice d: scanResult) {
                        if(d.isSameTo(device.getName(),device.getAddress())){
                            flag=true;
                            Log.d(TAG,"same device ,abandon "+kmBluetoothDevice.desc());
                            break;
                        }
                    }

                    if (!flag) {
                        scanResult.add(new KMBluetoothDevice(device));
                    }
                } else {
                    return;
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "SingBroadcastReceiver: finish discovery");
                // Marks the scan finished for all scanners at once, whether discovery ended by
                // itself or through stopScan.
                callOnStop();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int prestate = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                Log.d(TAG, "state changed :" + state + " , pre state : " + prestate);
                // Only a change to STATE_OFF acts; every bridge, connected or connecting, is then
                // told to disconnect.
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "蓝牙已经关闭");
                    disconnectAll();
                }

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "ACTION_ACL_CONNECTED device:" + device.getName());

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "ACTION_ACL_DISCONNECTED device:" + device.getName());
                // 找到被外部断开的已连接设备并断开它
                for (BluetoothBridge b : connectedDevice.values()) {
                    // Only connectedDevice is searched, and only the first bridge whose device
                    // matches both name and address is disconnected.
                    if (b.device().isSameTo(device.getName(), device.getAddress())) {
                        Log.d(TAG, "已经连接的设备被外部断开:" + b.device());
                        b.disconnect();
                        break;
                    }
                }


            }


        }
    }


    public final Context getContext() {

        return this.context;
    }

    /**
     * Clears the scan flag and filter, calls onFinish on each registered scanner and then drops
     * them all. A scanner therefore gets onFinish at most once.
     */
    private void callOnStop() {
        mScaning = false;
        mFilter = null;
        for (int i = 0; i < mScanners.size(); i++) {
            DeviceScanner scanner = mScanners.get(i);
            if (scanner instanceof DeviceScannerImpl) {
                ((DeviceScannerImpl) scanner).callBack.onFinish();
            }
        }
        mScanners.clear();
    }

    /**
     * Sits between one bridge and the caller's callback and keeps the manager's maps in step with
     * that bridge's connection events.
     */
    public final class Proxy implements BluetoothCallBack {

        /**
         * Putting the bridge into connectingDevice here makes a later connect() for the same
         * address return this bridge instead of opening another.
         */
        @Override
        public void onStartConnect(KMBluetoothDevice device) {
            // 移动到正在连接。
            connectingDevice.put(device.getBluetoothDevice().getAddress(), localBridge);
            localCallBack.onStartConnect(device);


            for (ConnectCallBack e : globalCallBacks) {
                e.onStartConnect(device);
            }

        }

        @Override
        public void onConnectSuccess(KMBluetoothDevice device, int socketNumber) {
            // 移动到已连接
            connectingDevice.remove(device.getBluetoothDevice().getAddress());
            // The local callback runs after removal from connectingDevice but before the insert
            // into connectedDevice, so while it runs the bridge is in neither map.
            localCallBack.onConnectSuccess(device, socketNumber);
            connectedDevice.put(device.getBluetoothDevice().getAddress(), localBridge);


            for (ConnectCallBack e : globalCallBacks) {
                e.onConnectSuccess(device, socketNumber);
            }

        }

        @Override
        public void onConnectFail(KMBluetoothDevice device, int socketNumber, Exception exception) {

            // A failure clears the address from both maps, so the next connect() for this device
            // builds a new bridge.
            connectingDevice.remove(device.getBluetoothDevice().getAddress());
            connectedDevice.remove(device.getBluetoothDevice().getAddress());
            localCallBack.onConnectFail(device, socketNumber, exception);


            for (ConnectCallBack e : globalCallBacks) {
                e.onConnectFail(device, socketNumber, exception);
            }

        }

        @Override
        public void onDisconnect(KMBluetoothDevice device) {
            connectingDevice.remove(device.getBluetoothDevice().getAddress());

            // The local callback runs after removal from connectingDevice but before removal from
            // connectedDevice, so a connected bridge is still listed in connectedDevice while it
            // runs.
            localCallBack.onDisconnect(device);


            connectedDevice.remove(device.getBluetoothDevice().getAddress());

            Log.d(TAG, "proxy remove connect device" + device.desc());

            for (ConnectCallBack e : globalCallBacks) {
                e.onDisconnect(device);
            }

        }

        @Override
        public void onRead(ReadPacket packet) {
            // Read packets go only to the local callback; global listeners are ConnectCallBacks,
            // which have no onRead.
            localCallBack.onRead(packet);
        }

        private final BluetoothCallBack localCallBack;
        private final BluetoothBridge localBridge;

        public final BluetoothCallBack getLocalCallBack() {
            return localCallBack;
        }

        public final BluetoothBridge getLocalBridge() {
            return localBridge;
        }

        public Proxy(BluetoothCallBack localCallBack, BluetoothBridge localBridge) {

            this.localCallBack = localCallBack;
            this.localBridge = localBridge;
        }
    }

}
