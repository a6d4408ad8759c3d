/*
 * Wraps Android's TextToSpeech for Simplified Chinese speech. The constructor starts the engine;
 * when onInit arrives, checkEngine sorts the result into a STATUS_* value in mEnable and reports
 * success or a message through InitCallback. play queues text after anything already queued and
 * remembers the latest utterance id. shutDown stops the engine at once or, when asked not to force
 * it while speech is playing, sets a flag so the progress listener stops the engine after the last
 * queued utterance.
 */
package com.velnetro.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TtsEngine {
    static final String TAG = "TtsEngine";
    static final String PACKAGE_XUNFEI = "com.iflytek.vflynote";
    /**
     * Stays STATUS_DISABLE until onInit runs, so isEnalbe is false while initialisation is
     * pending.
     */
    int mEnable = IPlayer.STATUS_DISABLE;
    String[] currentChunks = null;
    TextToSpeech mTts;
    /**
     * Empty until checkEngine finds Chinese available; only then does it hold the default engine's
     * name.
     */
    String currentEngine = "";
    /**
     * Set by a non-forced shutDown while speech is playing and read in onDone.
     */
    boolean mPendingShutDown=false;
    String mLastUtteranceId;

    public interface InitCallback {
        void onSuccess(String engine);

        void onFailed(int errorCode, String errorMsg);
    }

    public TtsEngine(Context context, final InitCallback callback) {
        mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Init failure skips checkEngine and reports a failure right away.
                if (status == TextToSpeech.ERROR) {
                    mEnable = IPlayer.STATUS_DISABLE;
                    Logger.d("player engine disable   ");
                    callback.onFailed(IPlayer.STATUS_DISABLE, "语音引擎初始化失败，请重试");
                } else {
                    mEnable = checkEngine(mTts);
                    Logger.d("player engine status  : " + mEnable);
                    if (mEnable == IPlayer.STATUS_ENABLE) {
                        callback.onSuccess(currentEngine);
                    } else {
                        // Non-init failures all report STATUS_DISABLE as the code, so callers can
                        // only tell them apart by the message.
                        if (mEnable == IPlayer.STATUS_DISABLE_UNINSTALL) {
                            // Non-init failures all report STATUS_DISABLE as the code; only the
                            // message tells them apart.
                            callback.onFailed(IPlayer.STATUS_DISABLE, "当前语音引擎不支持中文");
                        } else if (mEnable == IPlayer.STATUS_INSTALLED_NOT_DEFAULT) {
                            callback.onFailed(IPlayer.STATUS_DISABLE, "未将中文语音引擎设置为默认TTS引擎");
                        } else {
                            callback.onFailed(IPlayer.STATUS_DISABLE, "初始化失败");
                        }
                    }
                }
            }
        });
    }

    public String getCurrentEngine() {
        return currentEngine;
    }

    /**
     * Only the default engine is checked for Simplified Chinese. Language, country and
     * country-with-variant availability all count as usable. Any other result, such as missing
     * data or no support, becomes INSTALLED_NOT_DEFAULT if one of the listed engine packages is
     * installed, and DISABLE_UNINSTALL otherwise.
     */
    private int checkEngine(TextToSpeech tts) {
        String engine = tts.getDefaultEngine();
        Logger.d("current engine: " + engine);
        if (engine == null) {
            Logger.d("ERROR!!! :" + engine);
            return IPlayer.STATUS_DISABLE;
        }
        int result = tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE);
        Logger.d("is chinese available : " + result);
        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            currentEngine = engine;
            return IPlayer.STATUS_ENABLE;
        } else {
            if (IPlayer.hasAvailableEngine(tts)) {
                return IPlayer.STATUS_INSTALLED_NOT_DEFAULT;
            } else {
                return IPlayer.STATUS_DISABLE_UNINSTALL;
            }
        }
    }

    public boolean isEnalbe() {
        return mEnable == IPlayer.STATUS_ENABLE;
    }

    public int play(String text) {
        // The listener is replaced on every call, and each one acts the same way, so the most
        // recent one handles all utterances.
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Logger.d("onStart" + utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                Logger.d("onDone:" + utteranceId);
                // Carries out a shutdown deferred by shutDown(false) once the last queued
                // utterance finishes.
                if (mPendingShutDown && utteranceId.equals(mLastUtteranceId)) {
                    mTts.shutdown();
                    Log.d(TAG, "shutdown tts engine on speak done");
                }

            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                Logger.d("onStop :" + utteranceId + " ,  interrupted : " + interrupted);
            }

            @Override
            public void onError(String utteranceId) {
                Logger.d("onError :" + utteranceId);
            }
        });
        HashMap<String, String> map = new HashMap<String, String>();
        // The id is the current time in milliseconds, and it is kept so a deferred shutdown waits
        // for the newest queued utterance, not the first to finish.
        mLastUtteranceId = String.valueOf(System.currentTimeMillis());
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mLastUtteranceId);
        // Returns TextToSpeech.SUCCESS or ERROR for the queueing step only; speaking happens
        // later.
        int r = mTts.speak(text, TextToSpeech.QUEUE_ADD, map);
        Log.d(TAG, "speak text:" + text + ",result :" + r);
        return r;
    }

    /**
     * If nothing is speaking, the engine shuts down at once whatever force is. While speech plays,
     * force stops it now, and without force the shutdown waits for onDone of mLastUtteranceId. For
     * example, if three texts are queued, the engine stops after the third.
     */
    void shutDown(boolean force) {
        Log.d(TAG, "shutDown tts engine , is speaking : " + mTts.isSpeaking());
        if (!mTts.isSpeaking()) {
            mTts.shutdown();
        }else {
            if(force){
                mTts.shutdown();
                Log.d(TAG, "force shutdown ");
            }else {
                Log.d(TAG, "pending shutdown tts engine");
                mPendingShutDown=true;
            }

        }
    }
}
