/*
 * Passes each tracked event to every registered listener, synchronously on the caller's thread and
 * in registration order.
 */
package com.evdenor.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event that the app tracks to every registered listener.
 */
public enum PIOEventManager {
    INSTANCE;

    interface PIOEventListener {
        void onEventTracked(PIOEvent event);
    }

    /**
     * Copy-on-write, so trackEvent can iterate while listeners register from another thread.
     */
    private final List<PIOEventListener> mListeners = new CopyOnWriteArrayList<>();

    void registerEventListener(PIOEventListener listener) {
        // Null listeners and listeners already registered are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void trackEvent(PIOEvent event) {
        for (PIOEventListener listener : mListeners) {
            listener.onEventTracked(event);
        }
    }
}
