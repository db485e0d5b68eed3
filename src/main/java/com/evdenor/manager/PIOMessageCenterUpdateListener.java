package com.evdenor.manager;

import java.util.List;

public interface PIOMessageCenterUpdateListener {

    /**
     * Called after a fetch saved messages, with the names of the message centers that got them.
     */
    void onUpdate(List<String> messageCenterNames);
}
