/*
 * Holds the fields of one inbox message for the app to read. The getters are public and the
 * setters package-private, so only the library fills a message. Every field stays null, or false,
 * until it is set. The map is not copied: getCustomKeyValue returns the same object that was
 * passed to the setter.
 */
package com.evdenor.manager;

import java.util.Date;
import java.util.Map;

/**
 * One message of a message center, as cached in the local inbox.
 */
public class PIOMCMessage {

    private String id;
    private String subject;
    private String message;
    private String messageCenterName;
    private String iconUrl;
    private String deeplinkUrl;
    private String richMessageUrl;
    /**
     * False means unread. The tests expect a freshly fetched message to read false, and true right
     * after it is marked read.
     */
    private boolean readStatus;
    /**
     * Kept as the text it was given, unlike the two timestamps below, which are held as parsed
     * Dates.
     */
    private String readTimestamp;
    /**
     * Keys and values are both strings, as the server's pairs are read.
     */
    private Map<String, String> customKeyValue;
    private Date expiryTimestamp;
    private Date sentTimestamp;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public String getMessageCenterName() {
        return messageCenterName;
    }

    void setMessageCenterName(String messageCenterName) {
        this.messageCenterName = messageCenterName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public String getRichMessageUrl() {
        return richMessageUrl;
    }

    void setRichMessageUrl(String richMessageUrl) {
        this.richMessageUrl = richMessageUrl;
    }

    public boolean getReadStatus() {
        return readStatus;
    }

    void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public String getReadTimestamp() {
        return readTimestamp;
    }

    void setReadTimestamp(String readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public Map<String, String> getCustomKeyValue() {
        return customKeyValue;
    }

    void setCustomKeyValue(Map<String, String> customKeyValue) {
        this.customKeyValue = customKeyValue;
    }

    public Date getExpiryTimestamp() {
        return expiryTimestamp;
    }

    void setExpiryTimestamp(Date expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    void setSentTimestamp(Date sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }
}
