/*
 * Writes verbose and debug lines to the Android log under the tag PIOLogger.
 */
package com.evdenor.manager;

import android.util.Log;

final class PIOLogger {

    private static final String TAG = "PIOLogger";

    private PIOLogger() {
    }

    static void v(String message) {
        Log.v(TAG, message);
    }

    static void d(String message) {
        Log.d(TAG, message);
    }
}
