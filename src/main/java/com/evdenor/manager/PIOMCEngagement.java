/*
 * Mutable record of one engagement: the engagement id, the user id, whether it was a display or an
 * open, and the event time as a string. Every field starts null until it is set.
 */
package com.evdenor.manager;

class PIOMCEngagement {

    private String engagementId;
    private String userId;
    private PIOMCEngagementType type;
    private String eventTimeStamp;

    String getEngagementId() {
        return engagementId;
    }

    void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setType(PIOMCEngagementType type) {
        this.type = type;
    }

    String getEventTimeStamp() {
        return eventTimeStamp;
    }

    void setEventTimeStamp(String eventTimeStamp) {
        this.eventTimeStamp = eventTimeStamp;
    }
}
