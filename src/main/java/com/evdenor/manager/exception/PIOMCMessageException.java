/*
 * Checked exception that carries only a text message about a message-center message.
 */
package com.evdenor.manager.exception;

public class PIOMCMessageException extends Exception {

    public PIOMCMessageException(String message) {
        super(message);
    }
}
