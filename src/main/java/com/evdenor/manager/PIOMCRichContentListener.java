/*
 * Receives a message's rich HTML, or the error, together with its id.
 */
package com.evdenor.manager;

public interface PIOMCRichContentListener {

    void onSuccess(String messageId, String html);

    void onFailure(String messageId, PIOMCMessageError error);
}
