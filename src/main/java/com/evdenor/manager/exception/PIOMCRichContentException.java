/*
 * Checked exception; the example catches it from fetchRichContentForMessage and skips that
 * message.
 */
package com.evdenor.manager.exception;

public class PIOMCRichContentException extends Exception {

    public PIOMCRichContentException(String message) {
        super(message);
    }
}
