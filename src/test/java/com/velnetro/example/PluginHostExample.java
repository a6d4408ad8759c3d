/*
 * Runs both plug-ins as a Cordova host would under Robolectric, taking the calls, the devices in
 * range and an optional scale packet from system properties and printing each step. Every call
 * gets a recording callback that also prints each result, then execute runs and the main looper
 * idles. Then the phone's side is played: a newly built TTS engine gets onInit(SUCCESS), devices
 * in range are broadcast as found when the call started discovery or the finish when it stopped
 * it, worker threads get time, and what each device received, what the engine spoke and any new
 * dialog's text are printed. DeviceEnd, ResultRecorder, load and installTtsEngine are shared with
 * the plug-in tests.
 */
package com.velnetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnetro.bluetooth.KMBlueToothPlugin;
import com.velnetro.tts.KMTTSPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: does the Cordova host's part for both plug-ins under Robolectric. Each call of
 * -Dcalls="service action jsonArgs; ..." goes to execute as the JS bridge sends it, and every
 * PluginResult is printed when it arrives, as the page would receive it. Robolectric's shadows play
 * the phone: Bluetooth on, location granted, a default TTS engine that speaks Chinese unless
 * -Dchinese=false, and the devices in range that -Ddevices="name address; ..." names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHostExample.DeviceEnd.class)
public class PluginHostExample {
    /**
     * The package installed as the TTS engine; KMTTSPluginTest expects it named in tts_init's
     * answer.
     */
    public static final String TTS_ENGINE = "com.example.tts";

    /**
     * The device end of each socket: a device in range takes the connect and then sends scale once,
     * if set, as one 40-byte packet; a device out of range refuses it, as on a phone.
     */
    @Implements(BluetoothSocket.class)
    public static class DeviceEnd extends ShadowBluetoothSocket {
        /** Address to name of each device in range. */
        public static final Map<String, String> inRange = new LinkedHashMap<>();
        /**
         * Every socket whose connect was tried, in order, refused ones included; worker threads
         * add while the test thread iterates, hence a CopyOnWriteArrayList.
         */
        public static final List<DeviceEnd> sockets = new CopyOnWriteArrayList<>();
        /**
         * Pushed into each socket's input after a successful connect; null sends nothing.
         */
        public static byte[] scale;
        /**
         * The BluetoothSocket this shadow stands for, giving the remote device's address.
         */
        @RealObject
        BluetoothSocket socket;

        public static DeviceEnd last() {
            // Throws if no connect has been tried yet.
            return sockets.get(sockets.size() - 1);
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Added before the range check, so a refused socket is still listed.
            sockets.add(this);
            if (!inRange.containsKey(socket.getRemoteDevice().getAddress())) {
                throw new IOException("device not in range");
            }
            // The shadow's normal connect runs first; the packet is written after it, so it waits
            // in the input stream for the plug-in's reader.
            super.connect();
            if (scale != null) {
                getInputStreamFeeder().write(scale);
            }
        }
    }

    /** The page's side of one cordova.exec call: it keeps every result the plug-in sends. */
    public static class ResultRecorder extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public ResultRecorder(String callbackId) {
            // No webView: results never reach a page, only the list below.
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // The super method is not called, so every result is recorded, even ones after a
            // result that did not keep the callback.
            results.add(pluginResult);
        }

        public PluginResult last() {
            // null while nothing has arrived.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /** Builds a plug-in's host and initializes the plug-in as Cordova's PluginManager does. */
    public static <T extends CordovaPlugin> T load(T plugin, String service, CordovaInterface cordova) {
        // Null webView and empty preferences; the plug-in's initialize runs here with the given
        // cordova.
        plugin.privateInitialize(service, cordova, null, new CordovaPreferences());
        return plugin;
    }

    /** Installs the TTS engine pkg, as the default engine if isDefault. */
    public static void installTtsEngine(String pkg, boolean isDefault) {
        // The engine's service is registered for the TTS service intent both without and with its
        // package set, so lookups either way find it.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = pkg;
        info.serviceInfo.name = pkg + ".TtsService";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = pkg;
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(intent).setPackage(pkg), info);
        if (isDefault) {
            // Making it default means writing the package to the secure TTS_DEFAULT_SYNTH setting.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, pkg);
        }
    }

    /** Prints the text of each TextView under view that the screen shows. */
    static void printTexts(View view) {
        // Text views with empty text or not shown are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  dialog shows: " + ((TextView) view).getText());
        }
        // The loop runs only when view is a ViewGroup, recursing into each child.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        installTtsEngine(TTS_ENGINE, true);
        // Chinese is available unless -Dchinese=false is given.
        if (!"false".equals(System.getProperty("chinese"))) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        }
        // Each entry is "name address", split at the last space so names may contain spaces:
        // "Label Printer 00:11:22:AA:BB:CC" gives that address with the name "Label Printer".
        // Empty entries and entries without a space are skipped.
        for (String entry : System.getProperty("devices", "").split(";")) {
            String device = entry.trim();
            int space = device.lastIndexOf(' ');
            if (space > 0) {
                DeviceEnd.inRange.put(device.substring(space + 1), device.substring(0, space));
            }
        }
        if (System.getProperty("scale") != null) {
            // Padded to 40 characters and then encoded in GB2312, where a Chinese character takes
            // two bytes, so copyOf cuts the bytes to exactly 40.
            DeviceEnd.scale = Arrays.copyOf(String.format("%-40s", System.getProperty("scale")).getBytes("GB2312"), 40);
        }

        Map<String, CordovaPlugin> plugins = new HashMap<>();
        plugins.put("KMBlueToothPlugin", load(new KMBlueToothPlugin(), "KMBlueToothPlugin", cordova));
        plugins.put("KMTTSPlugin", load(new KMTTSPlugin(), "KMTTSPlugin", cordova));
        // answered and spoken track the engine last given onInit and how many of its spoken texts
        // are printed; dialog is the last dialog printed.
        TextToSpeech answered = null;
        int spoken = 0;
        Dialog dialog = null;
        int id = 0;
        for (String call : System.getProperty("calls", "").split(";")) {
            // At most three parts: service, action, and the JSON args, which may contain spaces,
            // as in KMTTSPlugin tts_play_text ["你好"]. Entries with fewer than two parts, such as
            // the empty one after a trailing semicolon, are skipped.
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String label = "#" + (++id) + " " + parts[1];
            System.out.println(label + ": " + call.trim());
            // The callback id is the service name plus the call's number.
            ResultRecorder callback = new ResultRecorder(parts[0] + id) {
                @Override
                public void sendPluginResult(PluginResult r) {
                    super.sendPluginResult(r);
                    // getStatus is an ordinal, so it indexes Status.values() to print the name.
                    System.out.println("  " + label + " answers " + PluginResult.Status.values()[r.getStatus()]
                            + " " + r.getMessage() + (r.getKeepCallback() ? " (kept)" : ""));
                }
            };
            // Discovery state before the call, so a start or stop caused by this call can be
            // detected afterwards.
            boolean discovering = adapter.isDiscovering();
            if (!plugins.get(parts[0]).execute(parts[1], parts.length > 2 ? parts[2] : "[]", callback)) {
                System.out.println("  action not found");
            }
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Only a TTS instance not seen before gets onInit, once; spoken restarts because its
            // spoken list starts empty.
            if (tts != null && tts != answered) {
                answered = tts;
                spoken = 0;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // The shadow adapter's discovery finds nothing by itself here, so each device in range
            // is broadcast as found, in insertion order.
            if (!discovering && adapter.isDiscovering()) {
                for (Map.Entry<String, String> device : DeviceEnd.inRange.entrySet()) {
                    BluetoothDevice found = adapter.getRemoteDevice(device.getKey());
                    shadowOf(found).setName(device.getValue());
                    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
                }
            } else if (discovering && !adapter.isDiscovering()) {
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            // Gives the worker threads time to connect, read and write, as a phone would.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            for (DeviceEnd device : DeviceEnd.sockets) {
                // Reading drains the sink, so each byte is printed once, decoded as GB2312.
                InputStream sink = device.getOutputStreamSink();
                if (sink.available() > 0) {
                    String address = device.socket.getRemoteDevice().getAddress();
                    System.out.println("  " + DeviceEnd.inRange.get(address) + " device received: "
                            + new String(sink.readNBytes(sink.available()), "GB2312"));
                }
            }
            // Prints only texts spoken since the previous call.
            for (; answered != null && spoken < shadowOf(answered).getSpokenTextList().size(); spoken++) {
                System.out.println("  engine spoke: " + shadowOf(answered).getSpokenTextList().get(spoken));
            }
            // A dialog is printed once, when it is newer than the last printed and showing.
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                printTexts(dialog.findViewById(android.R.id.content));
            }
        }
    }
}
