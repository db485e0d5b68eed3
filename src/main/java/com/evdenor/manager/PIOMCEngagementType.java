/*
 * Engagement kinds: DISPLAY posts to /engagements/display, any other to /engagements/open.
 */
package com.evdenor.manager;

enum PIOMCEngagementType {
    MSG_DISPLAY,
    MSG_OPEN
}
