package com.evdenor.manager;

import android.content.Context;

/**
 * The user id that the app registers for this device.
 */
public enum PIOUserManager {
    INSTANCE;

    private static final String KEY_USER_ID = "registeredUserId";

    private volatile EvdeNorPersistenceManager mPersistenceManager;

    void init(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    /**
     * Registers the app's user id; null unregisters it.
     */
    public void registerUserId(Context context, String userId) {
        init(context);
        mPersistenceManager.putString(KEY_USER_ID, userId);
    }

    // null when no user is registered
    String getRegisteredUserId() {
        EvdeNorPersistenceManager persistenceManager = mPersistenceManager;
        return persistenceManager == null ? null : persistenceManager.getString(KEY_USER_ID);
    }
}
