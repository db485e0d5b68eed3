/*
 * Told whether marking a read status succeeded; a failure names the message.
 */
package com.evdenor.manager;

public interface PIOMCMessageStatusListener {

    void onSuccess();

    void onFailure(String messageId, String response);
}
