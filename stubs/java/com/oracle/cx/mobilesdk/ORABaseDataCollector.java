/*
 * Stand-in for the analytics SDK's data collector, which no registry serves. The real one sends
 * each event to its maker's collection server; this one only logs the event map it is handed.
 */
package com.oracle.cx.mobilesdk;

import android.util.Log;

public class ORABaseDataCollector {

    private static final String TAG = "ORABaseDataCollector";
    private static final ORABaseDataCollector INSTANCE = new ORABaseDataCollector();

    public static ORABaseDataCollector getInstance() {
        return INSTANCE;
    }

    public void triggerEventImmediately(ORAEventMap eventMap) {
        Log.i(TAG, String.valueOf(eventMap.getEventMap()));
    }
}
