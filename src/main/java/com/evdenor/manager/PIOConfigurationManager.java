package com.evdenor.manager;

import android.text.TextUtils;

/**
 * The app's API key and the base URL of its message-center server.
 */
public enum PIOConfigurationManager {
    INSTANCE;

    private volatile String mApiKey;
    private volatile String mServerUrl;

    /**
     * Sets the API key and the server's base URL, e.g. "https://mc.example.com/api".
     */
    public void configure(String apiKey, String serverUrl) {
        mApiKey = apiKey;
        mServerUrl = serverUrl;
    }

    String getApiKey() {
        return mApiKey;
    }

    String getServerUrl() {
        return mServerUrl;
    }

    boolean isConfigured() {
        return !TextUtils.isEmpty(mApiKey) && !TextUtils.isEmpty(mServerUrl);
    }
}
