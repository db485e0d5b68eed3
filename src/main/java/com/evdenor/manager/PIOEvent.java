/*
 * Immutable named event that the app passes to PIOEventManager.trackEvent.
 */
package com.evdenor.manager;

public class PIOEvent {

    private final String eventName;

    public PIOEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
