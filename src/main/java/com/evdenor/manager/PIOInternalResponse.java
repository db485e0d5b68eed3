package com.evdenor.manager;

/**
 * The answer to one request: its HTTP status code (0 when no connection was made), its body and
 * the extra that tells the request apart.
 */
class PIOInternalResponse {

    private final int responseCode;
    private final String response;
    private final String extra;

    PIOInternalResponse(int responseCode, String response, String extra) {
        this.responseCode = responseCode;
        this.response = response;
        this.extra = extra;
    }

    int getResponseCode() {
        return responseCode;
    }

    String getResponse() {
        return response;
    }

    String getExtra() {
        return extra;
    }
}
