/*
 * Receives 2xx responses as success and any other code, including 0, as failure.
 */
package com.evdenor.manager;

interface PIORequestCompletionListener {

    void onSuccess(PIOInternalResponse response);

    void onFailure(PIOInternalResponse response);
}
