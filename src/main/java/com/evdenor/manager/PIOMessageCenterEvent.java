package com.evdenor.manager;

/**
 * A message-center event whose name is sent to the analytics collector.
 */
interface PIOMessageCenterEvent {
}
