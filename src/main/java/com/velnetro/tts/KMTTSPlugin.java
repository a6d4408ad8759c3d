/*
 * Cordova plugin that handles three actions: create a TTS engine, release it, and speak text. Each
 * action posts its work to the activity's UI thread, so calls run in the order JavaScript makes
 * them and mEngine is only read or changed there. The first init builds a TtsEngine whose result
 * arrives later through its InitCallback and is sent to the saved initCallback, and a failure also
 * opens a guide dialog. Later inits report the existing engine's state at once. Release shuts the
 * engine down and clears it, and play fails until init runs again.
 */
package com.velnetro.tts;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class KMTTSPlugin extends CordovaPlugin {
    private static final String TAG="KMTTSPlugin";
    public static final String METHOD_INIT = "tts_init";
    public static final String METHOD_RELEASE = "tts_release";
    public static final String METHOD_PLAY_VOICE = "tts_play_text";
    /**
     * Context of the init call that created the engine; it is assigned only after the TtsEngine
     * constructor returns, so the init listener finds it non-null only if it runs after that.
     */
    CallbackContext initCallback;
    TtsEngine mEngine=null;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Returns true for all three actions even though their replies come later; release never
        // replies at all. Other actions go to CordovaPlugin's own execute.
        if (action.equals(METHOD_INIT)) {
            this.initTts(callbackContext);
        } else if (action.equals(METHOD_RELEASE)) {
            this.releaseTts();
        }else if (action.equals(METHOD_PLAY_VOICE)) {
            // getString throws JSONException when no first argument is given, and it leaves
            // execute before anything is posted.
            String text=   args.getString(0);
            this.playVoice(text,callbackContext);
        }  else {
            return super.execute(action, args, callbackContext);
        }
        return true;
    }
    private void initTts(final CallbackContext callbackContext){
        Log.d(TAG,"call initTts");
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second init while the first is still pending takes the else branch, and
                // because mEnable stays STATUS_DISABLE until onInit, it gets the error reply.
                if(mEngine==null){
                    mEngine= new TtsEngine(cordova.getActivity().getApplicationContext(), new TtsEngine.InitCallback() {
                        @Override
                        public void onSuccess(String engine) {
                            JSONObject jb = new JSONObject();
                            try {
                                jb.put("engine", engine);
                                if (initCallback != null) {
                                    initCallback.success(jb);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(int errorCode,String errorMsg) {
                            // 不可用 ，弹出渠道设置弹窗
                            if(initCallback!=null){
                                initCallback.error(errorMsg);
                            }
                            // Runs even when no callback was saved, so the user still sees why the
                            // engine is unusable.
                            showGuideDialog(errorCode,errorMsg);
                        }
                    });
                    initCallback=callbackContext;
                }else{
                    if(mEngine.isEnalbe()){
                        String engine=mEngine.getCurrentEngine();
                        JSONObject json=new JSONObject();
                        try {
                            json.put("engine",engine);
                            callbackContext.success(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        callbackContext.error("语音引擎不可用，请重新初始化");
                    }
                }
            }
        });

    }
    /**
     * Posts again to the UI thread because the engine's init listener calls this; the dialog shows
     * msg as its error text.
     */
    void showGuideDialog(int errorCode,String msg ){

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TTSDialog dialog=new TTSDialog(cordova.getActivity(),msg);
                dialog.show();
            }
        });

    }
    private void playVoice(String text, CallbackContext callbackContext){
        Log.d(TAG,"call playVoice : "+text);
        // On the UI thread, after a pending tts_init or tts_release. SUCCESS means the text was
        // queued, not that it was spoken.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After tts_release, or before any tts_init, mEngine is null and playback fails
                // until init is run again.
                if(mEngine==null){
                    callbackContext.error("语音引擎不可用，请重新初始化");
                    return;
                }
                int result= mEngine.play(text);
                // SUCCESS only means the text was queued behind any earlier text, because play
                // uses QUEUE_ADD.
                if(result==TextToSpeech.SUCCESS){
                    callbackContext.success(new JSONObject());
                }else {
                    callbackContext.error("播放失败："+result);
                }
                Log.d(TAG," playVoice result: "+result);
            }
        });
    }

    /**
     * A forced shutdown stops any speech in progress, unlike tts_release, which lets queued speech
     * finish.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mEngine!=null) {
            mEngine.shutDown(true);
        }
    }

    /**
     * mEngine is cleared at once even when shutdown is deferred, so the old engine finishes its
     * queue and shuts itself down while a later init builds a new one.
     */
    private void releaseTts(){
        Log.d(TAG,"call releaseTts");
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(mEngine!=null)mEngine.shutDown(false);

                mEngine=null;
            }
        });
    }
}
