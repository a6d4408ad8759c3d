/*
 * Sends debug messages to logcat under the shared tag TtsPlugin.
 */
package com.velnetro.tts;

import android.util.Log;

public class Logger {

    final static String TAG = "TtsPlugin";

    static void d(String msg) {
        Log.d(TAG, msg);
    }
}
