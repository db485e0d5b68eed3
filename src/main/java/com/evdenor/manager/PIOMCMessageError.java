/*
 * One error constant whose description is shared state: each setErrorDescription overwrites it for
 * every holder.
 */
package com.evdenor.manager;

public enum PIOMCMessageError {
    ERROR_INVALID_RESPONSE_STATUS;

    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }

    void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
