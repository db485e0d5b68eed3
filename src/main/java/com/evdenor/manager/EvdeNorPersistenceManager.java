/*
 * Reads and writes strings and booleans in the private preferences file named evdenor_manager, so
 * every instance, wherever it is created, sees the same keys. Each write commits synchronously
 * before returning.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the library, kept in the app's shared preferences.
 */
class EvdeNorPersistenceManager {

    private static final String PREFERENCES_NAME = "evdenor_manager";

    private final SharedPreferences mPreferences;

    EvdeNorPersistenceManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    boolean containsKey(String key) {
        return mPreferences.contains(key);
    }

    String getString(String key) {
        return mPreferences.getString(key, null);
    }

    // A null value removes the key.
    void putString(String key, String value) {
        // Removing instead of storing null keeps getString's rule simple: an absent key and a
        // cleared key both read as null.
        if (value == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    boolean getBoolean(String key) {
        // An unset key reads as false.
        return getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    boolean putBoolean(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }
}
