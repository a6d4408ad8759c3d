package com.velnetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The start: does the Cordova host's part for both plug-ins under Robolectric. Each call of
 * -Dcalls="service action jsonArgs; ..." goes to execute as the JS bridge sends it, and every
 * PluginResult is printed as the page would receive it. Robolectric's shadows play the phone:
 * Bluetooth on, location granted, and a default TTS engine that speaks Chinese.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    public static final String TTS_ENGINE = "com.example.tts";

    /** The page's side of one cordova.exec call: it keeps every result the plug-in sends. */
    public static class ResultRecorder extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public ResultRecorder(String callbackId) {
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    /** Builds a plug-in's host and initializes the plug-in as Cordova's PluginManager does. */
    public static <T extends CordovaPlugin> T load(T plugin, String service, CordovaInterface cordova) {
        plugin.privateInitialize(service, cordova, null, new CordovaPreferences());
        return plugin;
    }

    /** Installs the TTS engine pkg, as the default engine if isDefault. */
    public static void installTtsEngine(String pkg, boolean isDefault) {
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
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, pkg);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        installTtsEngine(TTS_ENGINE, true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);

        Map<String, CordovaPlugin> plugins = new HashMap<>();
        plugins.put("KMBlueToothPlugin", load(new KMBlueToothPlugin(), "KMBlueToothPlugin", cordova));
        plugins.put("KMTTSPlugin", load(new KMTTSPlugin(), "KMTTSPlugin", cordova));
        TextToSpeech answered = null;
        int id = 0;
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            ResultRecorder callback = new ResultRecorder(parts[0] + (++id));
            boolean found = plugins.get(parts[0]).execute(parts[1], parts.length > 2 ? parts[2] : "[]", callback);
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != answered) {
                answered = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(call.trim() + (found ? "" : " -> action not found"));
            for (PluginResult r : callback.results) {
                System.out.println("  status=" + r.getStatus() + " message=" + r.getMessage() + " keepCallback=" + r.getKeepCallback());
            }
        }
    }
}
