package com.evdenor.manager;

/**
 * Request types whose names mark a response's extra.
 */
enum EvdeNorHttpRequestType {
    TYPE_MC_MESSAGE_FETCH_READ_STATUS,
    TYPE_MC_MESSAGE_UPDATE_READ_STATUS
}
