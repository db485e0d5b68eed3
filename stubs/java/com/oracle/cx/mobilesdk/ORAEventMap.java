/*
 * Stand-in for the analytics SDK's event map, which no registry serves: only the members that
 * the message-center library calls, over a plain map.
 */
package com.oracle.cx.mobilesdk;

import java.util.HashMap;
import java.util.Map;

public class ORAEventMap {

    private final Map<String, String> eventMap = new HashMap<>();

    public void put(String key, String value) {
        eventMap.put(key, value);
    }

    public Map<String, String> getEventMap() {
        return eventMap;
    }
}
