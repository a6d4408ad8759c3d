/*
 * Wraps Log.d under a fixed tag and drops every message when logable is false.
 */
package com.velnetro.bluetooth;

import android.util.Log;

public class Logger {
    final boolean logable;
    final String tag;

    public Logger(String tag ,boolean logable) {
        this.tag = tag;
        this.logable = logable;
    }

    public void d(String text) {
        if (logable) {
            Log.d(tag, text);
        }
    }

    /**
     * The text is formatted only when logging is on.
     */
    public void d(String text, Object... args) {
        if (logable) {
            Log.d(tag, String.format(text, args));
        }
    }
}
