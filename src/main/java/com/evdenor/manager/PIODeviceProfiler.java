/*
 * Gives the device a random UUID on the first init and reuses the stored one afterwards; getUUID
 * is null until init runs.
 */
package com.evdenor.manager;

import android.content.Context;

import java.util.UUID;

/**
 * The id of this device: a random id made once and kept.
 */
enum PIODeviceProfiler {
    INSTANCE;

    private static final String KEY_DEVICE_ID = "deviceUUID";

    private volatile String mUUID;

    /**
     * Synchronized so that concurrent first calls cannot each store a different id.
     */
    synchronized void init(Context context) {
        EvdeNorPersistenceManager persistenceManager = new EvdeNorPersistenceManager(context);
        String uuid = persistenceManager.getString(KEY_DEVICE_ID);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            persistenceManager.putString(KEY_DEVICE_ID, uuid);
        }
        mUUID = uuid;
    }

    String getUUID() {
        return mUUID;
    }
}
