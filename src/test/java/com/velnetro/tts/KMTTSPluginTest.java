/*
 * Checks the TTS plug-in's tts_* actions and its guide dialog under Robolectric, with the
 * TextToSpeech shadow as the engine. init runs tts_init and then answers the engine it built by
 * calling onInit with a chosen status by hand. Engines and Chinese availability are set up through
 * PluginHostExample to reach each success or failure case.
 */
package com.velnetro.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.velnetro.example.PluginHostExample;
import com.velnetro.example.PluginHostExample.ResultRecorder;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The tts_* actions through execute with a real CordovaInterfaceImpl, and the guide
 * dialog. Robolectric's TextToSpeech shadow is the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class KMTTSPluginTest {
    Activity activity;
    CordovaInterfaceImpl cordova;
    KMTTSPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        plugin = newPlugin();
    }

    KMTTSPlugin newPlugin() {
        return PluginHostExample.load(new KMTTSPlugin(), "KMTTSPlugin", cordova);
    }

    static ResultRecorder call(KMTTSPlugin p, String action, String args) throws Exception {
        ResultRecorder callback = new ResultRecorder(action);
        assertTrue(p.execute(action, args, callback));
        // Results posted to the main looper arrive only once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** tts_init, with the engine's onInit answered as status. */
    static ResultRecorder init(KMTTSPlugin p, int status) throws Exception {
        ResultRecorder callback = call(p, "tts_init", "[]");
        // The last TextToSpeech instance is the one tts_init just built; after its listener is
        // called, idling delivers the results it posts.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    static void chineseDefaultEngine() {
        // A default engine that speaks Chinese: the setup for success.
        PluginHostExample.installTtsEngine(PluginHostExample.TTS_ENGINE, true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    }

    static void assertError(String message, ResultRecorder callback) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals(message, callback.last().getStrMessage());
    }

    @Test
    public void initAnswersTheEngineAndASecondInitReusesIt() throws Exception {
        chineseDefaultEngine();
        // The answer names the default engine's package; a second tts_init gives the same answer
        // without building a new instance.
        assertEquals("{\"engine\":\"com.example.tts\"}", init(plugin, TextToSpeech.SUCCESS).last().getMessage());
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("{\"engine\":\"com.example.tts\"}", call(plugin, "tts_init", "[]").last().getMessage());
        assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void initFailuresAnswerTheirTextAndShowTheGuideDialog() throws Exception {
        // Installs accumulate within the loop, so the last case has the earlier default engine
        // plus a second, non-default one.
        String[][] cases = {
                {"ERROR", "语音引擎初始化失败，请重试"},
                {"no engine", "初始化失败"},
                {"default engine without Chinese", "当前语音引擎不支持中文"},
                {"Chinese engine installed, not default", "未将中文语音引擎设置为默认TTS引擎"}};
        for (String[] c : cases) {
            if (c[0].startsWith("default")) {
                PluginHostExample.installTtsEngine(PluginHostExample.TTS_ENGINE, true);
            } else if (c[0].startsWith("Chinese")) {
                PluginHostExample.installTtsEngine(IPlayer.PACKAGE_XUNFEI, false);
            }
            // A new plug-in per case, so no engine from an earlier case is reused.
            KMTTSPlugin p = newPlugin();
            // The first case answers onInit with ERROR, the rest with SUCCESS; every failure shows
            // TTSDialog, titled with a fixed prefix plus the error.
            assertError(c[1], init(p, c[0].equals("ERROR") ? TextToSpeech.ERROR : TextToSpeech.SUCCESS));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof TTSDialog && dialog.isShowing());
            assertEquals("语音播报引擎错误:" + c[1], ((TextView) dialog.findViewById(R.id.tv_title_tts_dialog)).getText().toString());
            dialog.dismiss();
            // After a failed init, a new tts_init answers the unusable-engine error rather than
            // trying again.
            assertError("语音引擎不可用，请重新初始化", call(p, "tts_init", "[]"));
        }
    }

    @Test
    public void playTextQueuesTheTextAndReportsAFailedSpeak() throws Exception {
        // Before any init, playing fails with the unusable-engine error.
        assertError("语音引擎不可用，请重新初始化", call(plugin, "tts_play_text", "[\"你好\"]"));
        chineseDefaultEngine();
        init(plugin, TextToSpeech.SUCCESS);
        assertEquals("{}", call(plugin, "tts_play_text", "[\"你好\"]").last().getMessage());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("你好", engine.getLastSpokenText());
        // QUEUE_ADD places the text after anything already queued instead of flushing it.
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());

        plugin.onDestroy();
        // Once onDestroy has shut the engine down, speak returns TextToSpeech.ERROR, -1, which the
        // plug-in puts in its error text.
        assertError("播放失败：-1", call(plugin, "tts_play_text", "[\"再见\"]"));
    }

    @Test
    public void releaseShutsTheEngineDownAndTheNextInitBuildsANewOne() throws Exception {
        chineseDefaultEngine();
        init(plugin, TextToSpeech.SUCCESS);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // tts_release sends no result at all.
        assertTrue(call(plugin, "tts_release", "[]").results.isEmpty());
        assertTrue(shadowOf(first).isShutdown());
        // After release, init builds a new engine, which again answers the same package.
        assertEquals("{\"engine\":\"com.example.tts\"}", init(plugin, TextToSpeech.SUCCESS).last().getMessage());
        assertNotSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void onDestroyShutsTheEngineDown() throws Exception {
        chineseDefaultEngine();
        init(plugin, TextToSpeech.SUCCESS);
        plugin.onDestroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void dialogButtonsOpenSettingsStartTheDownloadAndDismiss() {
        // Built directly with a message, without any failed init.
        TTSDialog dialog = new TTSDialog(activity, "msg");
        dialog.show();
        dialog.findViewById(R.id.btn_tts_go_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings button starts the TTS settings action with NEW_TASK as its only flag.
        assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());

        // The download button shows a toast and starts ACTION_VIEW on the APK's URI.
        dialog.findViewById(R.id.btn_tts_download_install).performClick();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://downloads.example/mobile-dev/download/VoiceNote_1322.apk"), download.getData());

        // The OK button dismisses the dialog.
        dialog.findViewById(R.id.btn_ok_tts_dialog).performClick();
        assertFalse(dialog.isShowing());
    }
}
