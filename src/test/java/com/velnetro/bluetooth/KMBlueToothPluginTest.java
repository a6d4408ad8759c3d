/*
 * Drives the Bluetooth plug-in's bl_* actions through execute, and the manager API directly, under
 * Robolectric, checking each PluginResult that every action sends. setUp builds a fresh activity,
 * a CordovaInterfaceImpl, an enabled adapter, granted fine location and one device in range named
 * by NAME and ADDRESS. DeviceEnd's static collections are cleared first because they outlive a
 * test. call executes an action and idles the main looper so results posted there land. await and
 * received poll for results from worker threads and for bytes written to the socket. tearDown
 * releases every plug-in that newPlugin built.
 */
package com.velnetro.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.velnetro.example.PluginHostExample;
import com.velnetro.example.PluginHostExample.DeviceEnd;
import com.velnetro.example.PluginHostExample.ResultRecorder;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The bl_* actions through execute with a real CordovaInterfaceImpl, and the manager API.
 * Robolectric's shadows are the adapter and the devices; the example's DeviceEnd is the remote end
 * of each socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEnd.class)
public class KMBlueToothPluginTest {
    /**
     * The one device every test puts in range; device(status) builds the JSON the plug-in reports
     * for it.
     */
    static final String NAME = "Printer";
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    Activity activity;
    CordovaInterfaceImpl cordova;
    BluetoothAdapter adapter;
    /**
     * Every plug-in made by newPlugin, including second plug-ins some tests build, kept so
     * tearDown can release each of them.
     */
    final List<KMBlueToothPlugin> plugins = new ArrayList<>();
    KMBlueToothPlugin plugin;

    @Before
    public void setUp() {
        // DeviceEnd's map and list are static, so sockets and devices from the previous test are
        // dropped before this test's device is added.
        DeviceEnd.sockets.clear();
        DeviceEnd.inRange.clear();
        DeviceEnd.inRange.put(ADDRESS, NAME);
        // setup() drives the activity to a resumed state, so CordovaInterfaceImpl wraps a live
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on and location granted is the baseline that most tests expect; tests needing
        // otherwise change it afterwards.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow device gets NAME, so the name inside reported device JSON matches device().
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setName(NAME);
        plugin = newPlugin();
    }

    @After
    public void tearDown() throws Exception {
        // Closes every connection, so no read loop outlives its test.
        for (KMBlueToothPlugin p : plugins) {
            // call asserts that execute returns true, so if bl_release went unrecognized the test
            // would fail in teardown.
            call(p, "bl_release", "[]");
        }
    }

    KMBlueToothPlugin newPlugin() {
        // load does PluginManager's initialization, so the plug-in has cordova before its first
        // execute.
        KMBlueToothPlugin p = PluginHostExample.load(new KMBlueToothPlugin(), "KMBlueToothPlugin", cordova);
        plugins.add(p);
        return p;
    }

    static ResultRecorder call(KMBlueToothPlugin p, String action, String args) throws Exception {
        ResultRecorder callback = new ResultRecorder(action);
        // execute must return true for a known action; results the plug-in posts to the main
        // looper arrive only once it idles, so synchronous answers are in the recorder when call
        // returns.
        assertTrue(p.execute(action, args, callback));
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Idles the main looper a second at a time until the worker threads have posted count results. */
    static void await(List<?> results, int count) throws InterruptedException {
        // At most 300 rounds of a 10 ms sleep, about three seconds, while idleFor also runs
        // main-looper posts that are delayed by up to a second per round. The assert then fails if
        // too few results came, and also if too many did.
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(count, results.size());
    }

    /** What the device received, waiting up to three seconds for length bytes. */
    static byte[] received(int length) throws Exception {
        // The sink holds what the plug-in wrote to the output stream of the most recent socket.
        InputStream sink = DeviceEnd.last().getOutputStreamSink();
        // Polls up to 300 times 10 ms; if fewer than length bytes come, it returns what is there
        // and the test's comparison fails.
        for (int i = 0; i < 300 && sink.available() < length; i++) {
            Thread.sleep(10);
        }
        return sink.readNBytes(Math.min(length, sink.available()));
    }

    static String device(int status) {
        // For example, device(2) gives
        // {"name":"Printer","address":"00:11:22:AA:BB:CC","status":2}; the tests compare strings,
        // so the plug-in must emit the keys in this order.
        return "{\"name\":\"" + NAME + "\",\"address\":\"" + ADDRESS + "\",\"status\":" + status + "}";
    }

    static void assertResult(String message, boolean kept, PluginResult result) {
        // kept checks keepCallback, which tells whether the page's callback stays open for later
        // results.
        assertEquals(message, result.getMessage());
        assertEquals(kept, result.getKeepCallback());
    }

    static void assertError(String message, ResultRecorder callback) {
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals(message, callback.last().getStrMessage());
    }

    void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the registered receivers
        // before the test looks.
        activity.getApplicationContext().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void found(String name, String address) {
        // The name is set before the ACTION_FOUND broadcast, so the receiver sees it; null and
        // empty names are passed through as given.
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    ResultRecorder connect(KMBlueToothPlugin p, String business) throws Exception {
        // bl_connect takes name, address and business. Its callback gets status 1 and then 2 or 3,
        // so await waits for two results.
        call(p, "bl_init", "[]");
        ResultRecorder callback = call(p, "bl_connect", "[\"" + NAME + "\",\"" + ADDRESS + "\",\"" + business + "\"]");
        await(callback.results, 2);
        return callback;
    }

    @Test
    public void initWithoutSavedDeviceAnswersNoConnect() throws Exception {
        // With no device saved by an earlier connect, bl_init answers status 5 once and closes the
        // callback.
        assertResult("{\"status\":5}", false, call(plugin, "bl_init", "[]").last());
    }

    @Test
    public void initChecksAdapterBluetoothAndPermission() throws Exception {
        // With location denied, bl_init fails and requests exactly that one permission;
        // bl_start_scan fails with the same text.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertError("使用蓝牙功能需要先授予示例PDA相应权限", call(plugin, "bl_init", "[]"));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertError("使用蓝牙功能需要先授予示例PDA相应权限", call(plugin, "bl_start_scan", "[]"));

        // With Bluetooth off, bl_connect fails on this check even with empty args, so the adapter
        // check comes before argument parsing.
        shadowOf(adapter).setEnabled(false);
        assertError("蓝牙没有打开，请先打开蓝牙", call(plugin, "bl_init", "[]"));
        assertError("蓝牙没有打开，请先打开蓝牙", call(plugin, "bl_connect", "[]"));

        // The no-adapter case runs on a new plug-in that has not yet run bl_init.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertError("设备上没有发现有蓝牙设备", call(newPlugin(), "bl_init", "[]"));
    }

    @Test
    public void initReconnectsTheDeviceSavedByTheLastConnect() throws Exception {
        // A weight connect followed by bl_release leaves the device saved; a new plug-in's bl_init
        // then reconnects it, reporting 1 then 2 with the callback kept.
        connect(plugin, "weight");
        call(plugin, "bl_release", "[]");

        ResultRecorder callback = call(newPlugin(), "bl_init", "[]");
        await(callback.results, 2);
        assertResult(device(1), true, callback.results.get(0));
        assertResult(device(2), true, callback.results.get(1));
    }

    @Test
    public void startScanReportsStartAndFinishAndDoesNotRestartDuringAScan() throws Exception {
        // No bl_init first: the scan makes the manager itself.
        ResultRecorder scan = call(plugin, "bl_start_scan", "[]");
        // scan_status 1 means the scan started; the callback stays open for the finish.
        assertResult("{\"scan_status\":1}", true, scan.last());
        assertTrue(adapter.isDiscovering());
        found(NAME, ADDRESS);

        // A second start while discovering answers status 1 once and nothing more; the later
        // asserts show the finish reaches only the first scan's callback.
        ResultRecorder again = call(plugin, "bl_start_scan", "[]");
        assertResult("{\"scan_status\":1}", true, again.last());
        assertEquals(1, again.results.size());
        // Scanned devices carry status -1.
        assertEquals("[" + device(-1) + "]", call(plugin, "bl_get_scan_devices", "[]").last().getMessage());

        // Broadcasting ACTION_DISCOVERY_FINISHED ends the scan, and the first callback reports
        // scan_status 2.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(2, scan.results.size());
        assertResult("{\"scan_status\":2}", true, scan.last());
        assertEquals(1, again.results.size());
    }

    @Test
    public void scanDevicesLeaveOutUnnamedDevicesAndRepeats() throws Exception {
        call(plugin, "bl_init", "[]");
        call(plugin, "bl_start_scan", "[]");
        found(NAME, ADDRESS);
        // A null name, an empty name and a second report of the same address are each left out, so
        // one entry remains.
        found(null, "00:11:22:AA:BB:01");
        found("", "00:11:22:AA:BB:02");
        found(NAME, ADDRESS);
        assertEquals("[" + device(-1) + "]", call(plugin, "bl_get_scan_devices", "[]").last().getMessage());
    }

    @Test
    public void stopScanCancelsDiscoveryAndEmptiesTheDeviceList() throws Exception {
        call(plugin, "bl_init", "[]");
        call(plugin, "bl_start_scan", "[]");
        found(NAME, ADDRESS);
        // bl_stop_scan answers {} with the callback closed, stops discovery and empties the
        // scanned list.
        assertResult("{}", false, call(plugin, "bl_stop_scan", "[]").last());
        assertFalse(adapter.isDiscovering());
        assertEquals("[]", call(plugin, "bl_get_scan_devices", "[]").last().getMessage());
    }

    @Test
    public void connectReportsConnectingThenConnectedAndTheSameDeviceAgainItsStatus() throws Exception {
        // connect has already waited for both results.
        ResultRecorder callback = connect(plugin, "print");
        assertResult(device(1), true, callback.results.get(0));
        assertResult(device(2), true, callback.results.get(1));

        // Connecting again to the connected device answers status 2 once, with the callback
        // closed.
        ResultRecorder again = call(plugin, "bl_connect", "[\"" + NAME + "\",\"" + ADDRESS + "\",\"print\"]");
        assertEquals(1, again.results.size());
        assertResult(device(2), false, again.last());
    }

    @Test
    public void connectThatFailsAnswersStatus3() throws Exception {
        // With nothing in range, DeviceEnd.connect throws IOException, which the plug-in reports
        // as status 3 after status 1.
        DeviceEnd.inRange.clear();
        ResultRecorder callback = connect(plugin, "print");
        assertResult(device(1), true, callback.results.get(0));
        assertResult(device(3), true, callback.results.get(1));
    }

    @Test
    public void connectErrorsForMissingArgsAndUnknownDevice() throws Exception {
        call(plugin, "bl_init", "[]");
        // Two args instead of three gives the parameter error; an address that is not a full MAC
        // gives device-not-found.
        assertError("连接失败：参数错误", call(plugin, "bl_connect", "[\"" + NAME + "\",\"" + ADDRESS + "\"]"));
        assertError("连接失败：蓝牙设备未找到", call(plugin, "bl_connect", "[\"" + NAME + "\",\"00-11-22\",\"print\"]"));
    }

    @Test
    public void scalePacketReachesTheConnectCallbackAfterTheBatch() throws Exception {
        ResultRecorder callback = connect(plugin, "weight");
        // Exactly 40 bytes: "ST,GS,+0001.25kg" is 16, then 5 spaces, then 19 characters. Fed into
        // the socket's input, it arrives as the third result, with status 2 and the raw text as
        // read_packet.
        String weight = "ST,GS,+0001.25kg     0123456789abcdefghi";
        DeviceEnd.last().getInputStreamFeeder().write(weight.getBytes());
        await(callback.results, 3);
        JSONObject read = new JSONObject(callback.last().getMessage());
        assertEquals(2, read.getInt("status"));
        assertEquals(weight, read.getString("read_packet"));
        assertTrue(callback.last().getKeepCallback());
    }

    @Test
    public void printWritesCountCopiesInGb2312() throws Exception {
        connect(plugin, "print");
        // bl_print takes two args left empty here, the copy count as a string, and the text; its
        // answer echoes count and text.
        ResultRecorder print = call(plugin, "bl_print", "[\"\",\"\",\"2\",\"打印\"]");
        assertResult("{\"message\":\"开始打印,count :2 text : 打印\"}", false, print.last());
        // One copy is the text in GB2312, two bytes per character here, so 4 bytes per copy and 8
        // expected for two copies.
        byte[] copy = "打印".getBytes("GB2312");
        byte[] written = received(copy.length * 2);
        assertArrayEquals(copy, Arrays.copyOfRange(written, 0, copy.length));
        assertArrayEquals(copy, Arrays.copyOfRange(written, copy.length, written.length));
    }

    @Test
    public void printToADeviceThatStopsTakingDataReportsTheDisconnect() throws Exception {
        ResultRecorder callback = connect(plugin, "print");
        // With the sink closed, the plug-in's write to the socket fails; the failure reaches the
        // connect callback as status 4, not the print callback.
        DeviceEnd.last().getOutputStreamSink().close();
        call(plugin, "bl_print", "[\"\",\"\",\"1\",\"x\"]");
        await(callback.results, 3);
        assertResult(device(4), true, callback.last());
    }

    @Test
    public void printErrorsForNoSessionBadCountAndNoConnection() throws Exception {
        // Before any connect, and again after bl_disconnect, print fails with the same no-session
        // error; a non-numeric count puts the NumberFormatException message after the error text.
        assertError("请先连接设备", call(plugin, "bl_print", "[\"\",\"\",\"1\",\"x\"]"));
        connect(plugin, "print");
        assertError("参数错误: printCountFor input string: \"two\"", call(plugin, "bl_print", "[\"\",\"\",\"two\",\"x\"]"));
        call(plugin, "bl_disconnect", "[]");
        assertError("请先连接设备", call(plugin, "bl_print", "[\"\",\"\",\"1\",\"x\"]"));
    }

    @Test
    public void disconnectAnswersStatus4AndTheConnectCallbackGetsIt() throws Exception {
        ResultRecorder callback = connect(plugin, "weight");
        // bl_disconnect answers a bare status 4 and closes its own callback; separately, the
        // connect callback gets the device with status 4, kept.
        assertResult("{\"status\":4}", false, call(plugin, "bl_disconnect", "[]").last());
        await(callback.results, 3);
        assertResult(device(4), true, callback.last());
    }

    @Test
    public void releaseStopsTheScanAndDisconnects() throws Exception {
        // Release is tested with both a connection and a running scan active.
        ResultRecorder callback = connect(plugin, "print");
        call(plugin, "bl_start_scan", "[]");
        assertResult("{}", false, call(plugin, "bl_release", "[]").last());
        assertFalse(adapter.isDiscovering());
        assertResult(device(4), true, callback.last());
        assertEquals("[]", call(plugin, "bl_get_scan_devices", "[]").last().getMessage());
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        // execute returns false for an action it doesn't know, which Cordova reports to the page
        // as an invalid action.
        assertFalse(plugin.execute("bl_unknown", "[]", new ResultRecorder("x")));
    }

    @Test
    public void getConnectStateFollowsTheSession() throws Exception {
        ResultRecorder state = new ResultRecorder("state");
        // Called directly: a bare status 4 before any connect, the device with 2 while connected,
        // the device with 4 after disconnect, each time with the callback closed.
        plugin.getConnectState(state);
        assertResult("{\"status\":4}", false, state.last());
        connect(plugin, "print");
        plugin.getConnectState(state);
        assertResult(device(2), false, state.last());
        call(plugin, "bl_disconnect", "[]");
        plugin.getConnectState(state);
        assertResult(device(4), false, state.last());
    }

    @Test
    public void parseStatusNamesTheConnectionCodes() {
        // Codes 1 to 4 map to fixed texts; any other code, such as 5, falls back to "status " plus
        // the number.
        assertEquals("连接中", KMBlueToothPlugin.parseStatus(1));
        assertEquals("连接成功", KMBlueToothPlugin.parseStatus(2));
        assertEquals("连接失败", KMBlueToothPlugin.parseStatus(3));
        assertEquals("已断开", KMBlueToothPlugin.parseStatus(4));
        assertEquals("status 5", KMBlueToothPlugin.parseStatus(5));
    }

    /** Records a manager's callbacks in order. */
    static class Events extends BluetoothCallBack.Empty {
        final List<String> list = new ArrayList<>();

        @Override
        public void onStartConnect(KMBluetoothDevice device) {
            list.add("start " + device.name);
        }

        @Override
        public void onConnectSuccess(KMBluetoothDevice device, int socketNumber) {
            list.add("connected " + device.name);
        }

        @Override
        public void onDisconnect(KMBluetoothDevice device) {
            list.add("disconnected " + device.name);
        }

        @Override
        public void onRead(ReadPacket packet) {
            // trim drops the padding, so "A" padded to 40 bytes is logged as "read A".
            list.add("read " + packet.string().trim());
        }
    }

    @Test
    public void managerConnectsWritesAndDisconnects() throws Exception {
        // Set as bonded on the shadow adapter, so getBondDevices returns this device.
        BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
        IBluetoothManager manager = KMBluetooth.get(activity.getApplicationContext());
        assertTrue(manager.isBluetoothEnable());
        assertEquals(ADDRESS, manager.getBondDevices().iterator().next().address);
        Events global = new Events();
        Events local = new Events();
        // The global listener is expected to get the same events, in the same order, as the
        // listener passed to connect.
        manager.addGlobalConnectStateListener(global);
        KMBluetoothDevice device = new KMBluetoothDevice(remote);
        BluetoothSession session = manager.connect(device, 1, local);
        await(global.list, 2);
        assertEquals(Arrays.asList("start Printer", "connected Printer"), global.list);
        assertEquals(global.list, local.list);
        // Connecting a device that is already connected returns the same session.
        assertSame(session, manager.connect(device, 1, new Events()));
        assertEquals(ADDRESS, manager.getAllConnectedDevice().get(0).address);

        // The packet's bytes reach the device unchanged: "ok" arrives as two bytes.
        session.write(new Packet("ok".getBytes()));
        assertEquals("ok", new String(received(2)));

        manager.disconnect(device);
        await(global.list, 3);
        assertEquals("disconnected Printer", global.list.get(2));
        assertTrue(manager.getAllConnectedDevice().isEmpty());
        // After release, no broadcast receiver is left registered on the application.
        manager.release();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void managerDeliversEachPacketOnceWithTwoDevicesConnected() throws Exception {
        // A second device in range; each connect makes its own DeviceEnd, so firstEnd is captured
        // before the second connect moves last().
        String scale = "00:11:22:AA:BB:DD";
        DeviceEnd.inRange.put(scale, "Scale");
        IBluetoothManager manager = KMBluetooth.get(activity.getApplicationContext());
        Events first = new Events();
        Events second = new Events();
        manager.connect(new KMBluetoothDevice(adapter.getRemoteDevice(ADDRESS)), 1, first);
        await(first.list, 2);
        DeviceEnd firstEnd = DeviceEnd.last();
        manager.connect(new KMBluetoothDevice(adapter.getRemoteDevice(scale)), 1, second);
        await(second.list, 2);
        // Padded to the 40-byte packet size. "A" sent on the first socket must reach only first's
        // listener, and first.list staying at 3 entries shows it came once.
        firstEnd.getInputStreamFeeder().write(String.format("%-40s", "A").getBytes());
        await(first.list, 3);
        DeviceEnd.last().getInputStreamFeeder().write(String.format("%-40s", "B").getBytes());
        await(second.list, 3);
        assertEquals(Arrays.asList("read A", "read B"), Arrays.asList(first.list.get(2), second.list.get(2)));
        assertEquals(3, first.list.size());
        manager.release();
    }

    @Test
    public void bluetoothOffOrALinkDroppedByTheDeviceDisconnectsTheBridge() throws Exception {
        // Both Bluetooth turning off and an ACL disconnect for the device must report
        // onDisconnect; each round uses a fresh manager from KMBluetoothFactory and releases it.
        Intent[] events = {
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))};
        for (Intent event : events) {
            IBluetoothManager manager = KMBluetoothFactory.get(activity.getApplicationContext());
            Events local = new Events();
            manager.connect(new KMBluetoothDevice(adapter.getRemoteDevice(ADDRESS)), 1, local);
            await(local.list, 2);
            broadcast(event);
            await(local.list, 3);
            assertEquals("disconnected Printer", local.list.get(2));
            manager.release();
        }
    }
}
