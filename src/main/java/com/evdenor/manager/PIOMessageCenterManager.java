/*
 * Runs the client side of a message inbox. It fetches messages from a server through
 * PIOMessageCenterRequestManager and caches them in the local InboxMessage and FormLink tables. It
 * serves the cached, unexpired rows to callers, fetches rich HTML content and syncs read status.
 * It also reports engagement and analytics events. The single instance registers itself for
 * request completions and for tracked events, so each app-open event starts a read-status check
 * and a fetch. Results come back through onSuccess and onFailure, which route on the response's
 * extra string. State lives in persisted keys (enabled flags, modifiedSince, next_req_time) and in
 * listener maps keyed by message id.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.oracle.cx.mobilesdk.ORABaseDataCollector;
import com.oracle.cx.mobilesdk.ORAEventMap;
import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to fetch, save messages for Message Inbox
 *
 */

class PIOMessageCenterManager implements PIORequestCompletionListener, PIOEventManager.PIOEventListener {

    /**
     * Created lazily by getInstance, so the Context from the first call is kept for the life of
     * the process and later contexts are ignored.
     */
    private static PIOMessageCenterManager INSTANCE;
    private Context mContext;
    private EvdeNorPersistenceManager mPersistenceManager;
    private AtomicInteger mRetryCount;
    private PIOMessageCenterRequestManager mMessageCenterRequestManager;
    /**
     * Keyed by message id: fetchRichContentForMessage adds an entry and notifyRichContentListener
     * removes it when the answer arrives, so each listener is called at most once.
     */
    private HashMap<String, PIOMCRichContentListener> mPIOMCRichContentListenerMap;
    /**
     * Filled by trackMessageCenterMessageStatus and drained by the update-status branches of
     * onSuccess and onFailure. A second status call for the same id before the answer replaces the
     * first listener.
     */
    private ConcurrentHashMap<String, PIOMCMessageStatusListener> mMessageStatusListenerMap;
    /**
     * A copy-on-write list lets notifyMessageCenterUpdated iterate while listeners are being added
     * or removed.
     */
    private List<PIOMessageCenterUpdateListener> mMessageCenterUpdateListeners;

    /**
     * Together with mFirstAPIRequestDate and mCurrentCountOfAPIRequest, this forms a one-hour
     * window used by isRateLimitApplicable. The window starts at construction time, not at the
     * first request.
     */
    private int API_REQUEST_MAX_COUNT = 20; // 20 api per hour
    private Date mFirstAPIRequestDate = new Date();
    private int mCurrentCountOfAPIRequest = 0;

    /**
     * Holds the display engagements of the open session, one per message id, so showing the same
     * message twice keeps only the latest timestamp. It is cleared when a session starts and after
     * each flush.
     */
    private Map<String, PIOMCEngagement> trackMessageIdMap;
    /**
     * Set by startSessionForMCEngagementTracking and cleared by
     * stopSessionForMCEngagementTracking. The two calls must alternate or they throw.
     */
    private boolean isSessionOpen;

    /**
     * The request manager is initialised and given this object as completion listener before
     * anything can start a fetch, because every server answer comes back only through onSuccess or
     * onFailure.
     */
    private PIOMessageCenterManager(Context context) {
        this.mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);
        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);

        mMessageCenterRequestManager = new PIOMessageCenterRequestManager();
        mMessageCenterRequestManager.init(context);
        mMessageCenterRequestManager.registerCompletionListener(this);

        // rich content listener map
        mPIOMCRichContentListenerMap = new HashMap<>();

        // message state change listener
        mMessageStatusListenerMap = new ConcurrentHashMap<>();

        // Message Center update listener
        mMessageCenterUpdateListeners = new CopyOnWriteArrayList<>();
        trackMessageIdMap = new HashMap<>();

        isSessionOpen = false;

        // Registering for tracked events is what makes app-open events call
        // checkAndGetMessageReadStatus and fetchMessages in onEventTracked.
        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    /**
     * Returns the one shared instance, building it on the first call.
     */
    public static PIOMessageCenterManager getInstance(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new PIOMessageCenterManager(context);
        }

        return INSTANCE;
    }

    /**
     * Returns the cached, non-expired messages of the given message center
     * for the registered user (or this device) from the local database.
     */
    @PIOGenerated
    void fetchMessagesForMessageCenter(String messageCenterName, PIOMCMessageListener listener) throws PIOMCMessageException {
        // Reads only the local cache and makes no network call. A null listener throws before any
        // work. A null row list from the store is reported through onFailure; an empty list is a
        // success with no messages.
        PIOLogger.d("[PIOMessageCenter] Fetch messages for MessageCenter: " + messageCenterName);
        if(listener == null) {
            throw new PIOMCMessageException("Callback for Message Center is missing");
        }
        if(mPersistenceManager != null) {
            // Only a missing key turns the feature on, so a first call on a fresh install enables
            // the message center, while a stored false set by the app stays false.
            if(!mPersistenceManager.containsKey("messageCenterEnabled")) {
                setMessageCenterEnabled(true);
            }
        }
        // Both managers are initialised here so that the registered user id and the device UUID
        // can be read even before the rest of the SDK has set them up.
        PIOUserManager.INSTANCE.init(mContext);
        PIODeviceProfiler.INSTANCE.init(mContext);

        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        String deviceId = PIODeviceProfiler.INSTANCE.getUUID();

        StringBuilder querybuilder = new StringBuilder();
        querybuilder.append("SELECT * FROM InboxMessage WHERE ");
        // An empty or null expiry_ts means the message never expires; otherwise the row is listed
        // only while the current time is before that expiry.
        querybuilder.append("((expiry_ts IS NULL OR expiry_ts = '') OR datetime('now') < datetime(expiry_ts)) AND ");

        // A registered user sees every row with their user_id on any device. Without one, only
        // rows with no user and this device's UUID match, so anonymous and user messages never
        // mix.
        if(!TextUtils.isEmpty(userId)) {
            querybuilder.append("user_id = '" + escapeSqlValue(userId) + "' AND ");
        } else {
            querybuilder.append("(user_id IS NULL OR user_id = '') AND ");
            querybuilder.append("device_id = '" + escapeSqlValue(deviceId) +"' AND ");
        }

        // An empty name falls back to "Primary", and the listener receives that substituted name
        // rather than the one passed in.
        if(TextUtils.isEmpty(messageCenterName))
            messageCenterName = "Primary";
        querybuilder.append("message_center_name = '" + escapeSqlValue(messageCenterName) +"'");

        PIODBStore dbStore = PIODBStore.getInstance(mContext);
        List<ContentValues> entityList = dbStore.get(querybuilder.toString());
        if(entityList != null) {
            List<PIOMCMessage> messages = contentValuesToInboxMessage(entityList);
            // The ready-for-delivery events are sent before the listener runs and the delivered
            // events after it returns. contentValuesToInboxMessage has already sent a
            // read-from-cache event for each row.
            trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_READY_FOR_DELIVERY, messages);
            listener.onSuccess(messageCenterName, messages);
            trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_DELIVERED, messages);
        } else {
            listener.onFailure(messageCenterName, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    // Escapes single quotes for values embedded in raw SQL string literals
    private static String escapeSqlValue(String value) {
        // Doubling each quote keeps the value inside its SQL literal, e.g. it's becomes it''s. A
        // null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    @PIOGenerated
    void fetchRichContentForMessage(String messageId, PIOMCRichContentListener listener)  throws PIOMCRichContentException {
        // Throws before anything is stored, so a missing callback leaves the listener map
        // untouched.
        if(listener==null) {
            throw new PIOMCRichContentException("Callback for Rich Content is missing");
        }
        // The listener is stored before the form-link lookup and removed when its answer is
        // delivered, so a later call for the same id replaces it. A missing FormLink row or an
        // empty link throws instead.
        mPIOMCRichContentListenerMap.put(messageId, listener); // keep listener for callback
        String formLink = null;
        // The link comes from the FormLink row that saveMessages wrote with the same messageID.
        ContentValues entity = PIODBStore.getInstance(mContext).get("FormLink", "messageID", messageId);
        if(entity != null) {
            formLink = entity.getAsString("form_link");
            PIOLogger.v("PIOMCM fRCFM formlink: "+formLink);
        }
        if (TextUtils.isEmpty(formLink)) {
            mPIOMCRichContentListenerMap.remove(messageId);
            throw new PIOMCRichContentException("Rich-content unavailable for this message");
        } else { // fetch rich content html code
            // The HTML arrives later in onSuccess through the non-JSON branch.
            // notifyRichContentListener looks up the listener by the response's extra, so this
            // listener is reached only when that extra equals messageId.
            mMessageCenterRequestManager.fetchRichContentForMessage(messageId, formLink);
        }
    }

    /**
     * Fetch messages from the server
     */
    @PIOGenerated
    void fetchMessages() {
        // Runs on every app-open event. It checks the enabled flag, purges expired cache rows,
        // applies the time gate, sends a fetch-request event and then asks the request manager for
        // messages.
        PIOLogger.v("PIOMCM fM fetching messages ");
        //Add default message center name for fetching messages
        String messageCenterName = "ORCL_RI_ALL";
        PIOLogger.d("[PIOMessageCenter] Fetch messages for MessageCenter: " + messageCenterName);
        if(!isMessageCenterEnabled()) {
            PIOLogger.v("PIOMCM fM Message Center feature is disabled");
            PIOLogger.d("[PIOMessageCenter] Fetch  MessageCenter messages failed. Error: Message Center not enabled. Call setMessageCenterEnabled to fetch the messages.");
            return;
        }

        // Expired rows are purged before the time gate, so they are removed even when the fetch
        // itself is skipped.
        removeExpiredMessages();

        if(!isTimeForFetch()) {
            PIOLogger.v("PIOMCM fM Skipping fetch...");
            PIOLogger.d("[PIOMessageCenter] Not making messages fetch request. Error: Nextfetch time is not reached.");
            return;
        }

        // sendMCTrackingEvent drops this event unless event tracking has been enabled.
        ORAEventMap eventMap = new ORAEventMap();
        eventMap.put("wt.ev", TrackingEvent.PIO_MC_FETCH_REQUEST.toString());
        sendMCTrackingEvent(eventMap);

        // Make Message Fetch request
        mMessageCenterRequestManager.fetchMessagesForMessageCenter(messageCenterName);
    }

    /**
     * Asks the server for the read status of every cached message, whatever its user, device or
     * expiry. It needs the read-status feature flag and does nothing when the cache is empty.
     */
    void checkAndGetMessageReadStatus() {
        if(!isMCMessageReadStatusEnabled()) {
            PIOLogger.v("PIOMCM cAGMS Message Read Status feature not enabled");
            return;
        }

        PIOLogger.v("PIOMCM cAGMS Checking Status");

        PIODBStore dbStore = PIODBStore.getInstance(mContext);
        // Only the id column is selected, so the converted messages carry just an id and the other
        // fields stay null. Each row still sends a read-from-cache event.
        List<ContentValues> contentValueList = dbStore.get("SELECT id FROM InboxMessage");
        if(contentValueList==null || contentValueList.isEmpty()) {
            PIOLogger.v("PIOMCM cAGMS No messages available");
            return;
        }

        List<PIOMCMessage> messages = contentValuesToInboxMessage(contentValueList);
        if(messages.isEmpty()) {
            PIOLogger.v("PIOMCRM cAGMS No messages");
            return;
        }

        // Joins the ids into one CSV value, e.g. a,b,c, which becomes the messageIds request
        // parameter.
        String messageIds = getMessageIdsAsCSVString(messages);
        if(TextUtils.isEmpty(messageIds)) {
            PIOLogger.v("PIOMCRM fMRS No messageIds");
            return;
        }

        HashMap<String, String> parameterMap = new HashMap<>();
        parameterMap.put("messageIds", messageIds);
        // The reply is handled by the read-status branch of onSuccess, which writes each returned
        // status into InboxMessage.
        mMessageCenterRequestManager.fetchMessageReadStatus(parameterMap);
    }

    //---------------- Time buffer handling for API fetch request -----------------------------------

    @PIOGenerated
    private boolean isTimeForFetch() {
        // last retrieval timestamp
        Date modifiedSince = getLastRetrievalTS();
        // Allows a fetch when the last retrieval is more than 24 hours old, when no next-request
        // time is stored, or when that time has passed. Example: retrieved 3 hours ago with
        // next_req_time 2 hours ahead gives false. Retrieved 25 hours ago gives true whatever
        // next_req_time says.
        Date currentDate = new Date();
        PIOLogger.v("PIOMCM iTFF modifiedSince: " + modifiedSince + " | currentDT: " +  currentDate);

        // next retrieval timestamp
        Date nextRequestTS = getNextRequestTS();
        PIOLogger.v("PIOMCM iTFF nextRequestTS: " + nextRequestTS + " | currentDT: " +  currentDate);

        // if more than 24 hours has passed; reset next req. time
        long hoursDifference = PIOCommonUtils.getDateInterval(modifiedSince, currentDate, TimeUnit.HOURS);
        // The test is strictly greater than, so an interval that reports exactly 24 hours falls
        // through to the next-request check.
        if( hoursDifference > 24) {
            // Clearing the stored time means that if this fetch fails, the next app open finds no
            // next-request time and fetches again.
            setNextRequestTS(null);
            return true;
        }

        // if next request time stamp is not stored or current date is greater than next request timestamp
        if(nextRequestTS==null || PIOCommonUtils.compareTimestamp(nextRequestTS, currentDate) < 0) {
            return true;
        }

        return false;
    }

    /**
     * Get the modified_dt timestamp when messages were last retrieved from the server
     *
     */
    @PIOGenerated
    Date getLastRetrievalTS() {
        // Written by onSuccess with the device time of each inbox response. A missing or
        // unparsable value gives null.
        String modifiedSince = mPersistenceManager.getString("modifiedSince");
        PIOLogger.v("PIOMCM gLRTS modifiedSince: " + modifiedSince);
        if(TextUtils.isEmpty(modifiedSince))
            return null;

        try {
            // The ZZZZZ pattern expects an offset of the form +00:00. saveMessages rewrites a
            // trailing Z into that form so that server values parse the same way.
            return PIOCommonUtils.getDate(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException pe) {
            PIOLogger.v("PIOMCM gLRTS " + pe.getMessage());
        }

        return null;
    }

    /**
     * Modify the time stamp manually
     * */

    protected void setLastRetrievalTS(String timeStamp) {
        // resetMessageCenterFetchContext passes null here to clear the value.
        mPersistenceManager.putString("modifiedSince", timeStamp);
    }


    /**
     * Get next request timestamp. The API is requested only after this timestamp.
     *
     */
    @PIOGenerated
    private Date getNextRequestTS() {
        // Holds the server's next_req_time, stored by saveMessages and cleared by isTimeForFetch
        // and resetMessageCenterFetchContext.
        String nextRequestTS = mPersistenceManager.getString("next_req_time");
        PIOLogger.v("PIOMCM gNRTS nextRequestTS: " + nextRequestTS);
        if(TextUtils.isEmpty(nextRequestTS))
            return null;

        try {
            return PIOCommonUtils.getDate(nextRequestTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException pe) {
            PIOLogger.v("PIOMCM gNRTS " + pe.getMessage());
        }

        return null;
    }

    private void setNextRequestTS(String timestamp) {
        PIOLogger.v("PIOMCM sNRTS nextRequestTS: " + timestamp);
        PIOLogger.v("[PIOMessageCenter] Current date : " + PIOCommonUtils.getCurrentDateAsISO8601Str() +
                " MessageCenter messages will be next fetched on date: " + timestamp);
        mPersistenceManager.putString("next_req_time", timestamp);
    }

    //---------------- End of time buffer handling for API fetch request -----------------------------------

    ///////////////////////////////////////////////////////////
    //      MESSAGE CENTER UTILITY METHODS
    ///////////////////////////////////////////////////////////

    boolean isMessageCenterEnabled() {
        return mPersistenceManager.getBoolean("messageCenterEnabled");
    }

    void setMessageCenterEnabled(boolean enabled) {
        // Disabling wipes the cache only when the flag write reports success. Enabling never
        // clears anything, and the log line runs in both cases.
        if(mPersistenceManager.putBoolean("messageCenterEnabled", enabled)) {
            if(!enabled) {
                resetMessageCenter();
            }
        }
        PIOLogger.d("[PIOMessageCenter] MessageCenter enabled: " + enabled);
    }


    /**
     * Reset Message Center Fetch Context
     */
    void resetMessageCenterFetchContext() {
        // Clearing both timestamps means isTimeForFetch finds no next-request time, so the next
        // fetchMessages call is not held back by the time gate.
        setNextRequestTS(null);
        setLastRetrievalTS(null);
    }

    /**
     * Reset all Message Center messages
     */
    @PIOGenerated
    void resetMessageCenter() {
        // previous message db - data cleanup
        PIOLogger.v("PIOMCM rMC Clearing db related to messages");
        // Clears the fetch timestamps and then every row of both tables, for all users and
        // devices.
        PIOLogger.d("[PIOMessageCenter] Removed all MessageCenter messages.");

        // reset api call context values
        resetMessageCenterFetchContext();

        PIODBStore.getInstance(mContext).delete("InboxMessage");
        PIODBStore.getInstance(mContext).delete("FormLink");
    }


    @PIOGenerated
    private void removeExpiredMessages() {
        // This uses expiry_datetime, the local cache limit of 15 days for messages and 30 days for
        // links set in saveMessages. The server's expiry_ts is applied only when rows are read.
        PIODBStore.getInstance(mContext).delete("InboxMessage", "DELETE FROM InboxMessage WHERE datetime('now') > datetime(expiry_datetime)");
        PIODBStore.getInstance(mContext).delete("FormLink", "DELETE FROM FormLink WHERE datetime('now') > datetime(expiry_datetime)");
    }

    @PIOGenerated
    private void removeReadMessages(List<PIOMCMessage> messages) {
        // A null or empty list returns at once; otherwise the InboxMessage row and the FormLink
        // row of each id are deleted.
        if(messages == null || messages.isEmpty())
            return;

        String[] messageIds = new String[messages.size()];
        int index = 0;
        for (PIOMCMessage message : messages)
            messageIds[index++] = message.getId();

        PIODBStore.getInstance(mContext).delete("InboxMessage", "id", messageIds);
        PIODBStore.getInstance(mContext).delete("FormLink", "messageID", messageIds);
    }

    // Convert cached database rows into message objects
    @PIOGenerated
    private List<PIOMCMessage> contentValuesToInboxMessage(List<ContentValues> entities) {
        // Maps each database row to a PIOMCMessage in row order. Any failure while decoding the
        // optional fields is logged, and the message is still returned.
        List<PIOMCMessage> messages = new ArrayList<>();
        for (ContentValues entity : entities) {
            PIOMCMessage pioMessage = new PIOMCMessage();
            String messageId = entity.getAsString("id");
            pioMessage.setId(messageId);
            pioMessage.setDeeplinkUrl(entity.getAsString("deeplink_url"));
            pioMessage.setIconUrl(entity.getAsString("icon_url"));
            pioMessage.setMessage(entity.getAsString("message"));
            pioMessage.setSubject(entity.getAsString("subject"));

            pioMessage.setMessageCenterName(entity.getAsString("message_center_name"));

            pioMessage.setRichMessageUrl(entity.getAsString("richmessage_url"));

            // Message read status
            String readStatus = entity.getAsString("readStatus");
            // Only "R", in any case, counts as read. "U", an empty value or any other text leaves
            // the message unread.
            pioMessage.setReadStatus(!TextUtils.isEmpty(readStatus) && readStatus.equalsIgnoreCase("R"));

            pioMessage.setReadTimestamp(entity.getAsString("readStatusTimestamp"));

            // A single try covers custom pairs, expiry and sent time. If an earlier one fails, the
            // later ones stay unset for that message; for example, bad custom JSON leaves both
            // dates empty.
            try {
                // Key-value pairs
                String customKeyValPairs = entity.getAsString("custom_key_value_pairs");
                if(!TextUtils.isEmpty(customKeyValPairs)) {
                    pioMessage.setCustomKeyValue(PIOCommonUtils.jsonToMap(customKeyValPairs));
                }

                // Expiry date
                String expiryDatetimeStr = entity.getAsString("expiry_ts");
                if(!TextUtils.isEmpty(expiryDatetimeStr))
                    pioMessage.setExpiryTimestamp(PIOCommonUtils.getDate(expiryDatetimeStr, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));

                // sent timestamp
                String sentTimestamp = entity.getAsString("sent_ts");
                if(!TextUtils.isEmpty(sentTimestamp))
                    pioMessage.setSentTimestamp(PIOCommonUtils.getDate(sentTimestamp, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
            }catch (Exception e) {
                PIOLogger.v("PIOMCM cVTIM "+e);
            }

            messages.add(pioMessage);

            // Sent for each row, so both the inbox listing and the read-status check emit
            // read-from-cache events.
            trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_READ_FROM_SDK_CACHE.toString(), messageId);
        }

        return messages;
    }


    //////////////////////////////////////////////////////////////
    //            REQUEST MANAGER CALLBACK METHODS
    /////////////////////////////////////////////////////////////


    @Override
    @PIOGenerated
    public void onSuccess(PIOInternalResponse response) {
        // Routes each successful reply by its extra. A read-status fetch updates local rows, a
        // read-status update calls its listener, a JSON object body is saved as inbox messages and
        // any other body is passed on as rich-content HTML.
        PIOLogger.v("PIOMCM oS");
        PIOLogger.d("[PIOMessageCenter] Fetch MessageCenter messages succeeded.");
        if(response != null) {
            PIOLogger.v("PIOMCM oS response: " + response.getResponse());
        }
        // The extra tells responses apart: the read-status fetch type name, an update-status entry
        // of the form "<type>:<messageId>", or anything else, which goes to inbox or rich-content
        // handling below.
        String extra = response.getExtra();
        if(!TextUtils.isEmpty(extra)) {
            //Check if its response of read status request
            if(extra.equalsIgnoreCase(EvdeNorHttpRequestType.TYPE_MC_MESSAGE_FETCH_READ_STATUS.name())) {
                PIOLogger.v("PIOMCM oS Message Read Status received successfully");
                String responseString = response.getResponse();
                if(TextUtils.isEmpty(responseString)) {
                    PIOLogger.v("PIOMCM oS Message Read Status empty response received");
                    return;
                }

                try {
                    // The body must be a JSON array of objects. optString yields an empty string
                    // for a missing messageId, status or modifiedDt, and that empty value is what
                    // gets written.
                    JSONArray messageReadStatusList = new JSONArray(responseString);
                    for (int index=0; index<messageReadStatusList.length(); index++) {
                        JSONObject messageReadStatus = messageReadStatusList.getJSONObject(index);
                        updateMessageReadStatus(messageReadStatus.optString("messageId"),
                                messageReadStatus.optString("status"),
                                messageReadStatus.optString("modifiedDt"));
                    }
                } catch (JSONException je) {
                    PIOLogger.v("PIOMCM oS Message Read Status invalid JSON received");
                    return;
                }
                return;
            } else if (extra.startsWith(EvdeNorHttpRequestType.TYPE_MC_MESSAGE_UPDATE_READ_STATUS.name())) {
                int index = extra.indexOf(":");
                if(index == -1) {
                    return;
                }
                index = index + 1;
                if(index >= extra.length()) {
                    return;
                }

                String messageId = extra.substring(index).trim();
                if(messageId.isEmpty()) {
                    return;
                }
                PIOLogger.v("PIOMCM oS messageId: " + messageId);

                if(mMessageStatusListenerMap != null) {
                    // Removing the listener rather than reading it makes the callback one-shot,
                    // and a later reply for the same id finds nothing.
                    PIOMCMessageStatusListener listener = mMessageStatusListenerMap.remove(messageId);
                    PIOLogger.v("PIOMCM oS listener: " + listener);
                    if(listener != null) {
                        listener.onSuccess();
                    }
                }
                return;
            }
        }

        String rawResponse = response.getResponse();

        try {
            // check if the response is JSON else continue to rich message
            new JSONObject(rawResponse);
            PIOLogger.v("PIOMCM oS Message Inbox messages received successfully");
            PIOLogger.d("[PIOMessageCenter] Response received for fetching messages, response: " + response.getResponse());
            // JSON Response => Inbox messages response
            String lastRetrievalTimeStamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            setLastRetrievalTS(lastRetrievalTimeStamp);
            // The extra is passed on as the request's API key; saveMessages compares it with the
            // configured key.
            saveMessages(rawResponse, lastRetrievalTimeStamp, response.getExtra());

        } catch (JSONException e) {
            // response html
            PIOLogger.d("[PIOMessageCenter] Fetch rich content for inbox message succeeded.");
            // Here the extra is treated as the message id for the rich-content listener lookup.
            notifyRichContentListener(true, response.getExtra(), rawResponse, null);
        }
    }

    @Override
    @PIOGenerated
    public void onFailure(PIOInternalResponse response) {
        // Uses the same extra-based routing as onSuccess. A read-status fetch failure is only
        // logged, and an update failure reaches its listener with the message id and the raw body.
        String extra = response.getExtra();

        if(!TextUtils.isEmpty(extra)) {
            //Check if its response of read status request
            if(extra.equalsIgnoreCase(EvdeNorHttpRequestType.TYPE_MC_MESSAGE_FETCH_READ_STATUS.name())) {
                PIOLogger.v("PIOMCM oF " + extra);
                return;
            } else if (extra.startsWith(EvdeNorHttpRequestType.TYPE_MC_MESSAGE_UPDATE_READ_STATUS.name())) {
                int index = extra.indexOf(":");
                if(index == -1) {
                    return;
                }
                index = index + 1;
                if(index >= extra.length()) {
                    return;
                }

                String messageId = extra.substring(index).trim();
                if(messageId.isEmpty()) {
                    return;
                }
                PIOLogger.v("PIOMCM oF messageId: " + messageId);

                if(mMessageStatusListenerMap != null) {
                    PIOMCMessageStatusListener listener = mMessageStatusListenerMap.remove(messageId);
                    if(listener != null) {
                        listener.onFailure(messageId, response.getResponse());
                    }
                }
                return;
            }
        }

        // Every other failure sends a fetch-response event with the HTTP code and a count of 0,
        // then tries to notify a rich-content listener.
        PIOLogger.v("PIOMCM oF Error while getting messages");

        // parse error and return
        // Response: response content
        String message = parseErrorMessageFromResponse(response.getResponse());
        PIOLogger.v("PIOMCM oF Reason: "+message+extra);
        ORAEventMap eventMap = new ORAEventMap();
        eventMap.put("wt.ev", TrackingEvent.PIO_MC_FETCH_RESPONSE.toString());
        eventMap.put("rsys.mc.status", ""+response.getResponseCode());
        eventMap.put("rsys.mc.msgCount", "0");
        sendMCTrackingEvent(eventMap);

        // The description is set on a shared enum constant, so every later use of
        // ERROR_INVALID_RESPONSE_STATUS carries the most recent failure text.
        PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription(message);

        // When the extra matches no stored rich-content listener, no callback runs.
        notifyRichContentListener(false, response.getExtra(), null, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);

        if(!TextUtils.isEmpty(response.getExtra()))
            PIOLogger.d("[PIOMessageCenter]" + " Fetch MessageCenter messages failed, Error: " + PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
    }

    @PIOGenerated
    private void saveMessages(String rawResponse, String lastRetrievalTimeStamp, String requestApiKey) {
        // Writes one InboxMessage row and one FormLink row per message in the response, stores the
        // server's next-request time, and then tells update listeners which message centers
        // changed.
        PIOLogger.v("PIOMCM sM request apiKey: " + requestApiKey);
        String apiKey = PIOConfigurationManager.INSTANCE.getApiKey();
        PIOLogger.v("PIOMCM sM local apiKey: " + apiKey);

        // The comparison ignores case. A reply with an empty key, or a key that differs from the
        // configured one, stores nothing, not even next_req_time.
        if(TextUtils.isEmpty(requestApiKey) || TextUtils.isEmpty(apiKey) || !requestApiKey.equalsIgnoreCase(apiKey)) {
            PIOLogger.v("PIOMCM sM Message received for different apiKey.. ignoring this message");
            return;
        }

        PIOLogger.v("PIOMCM sM Parse json");

        if(TextUtils.isEmpty(rawResponse))
            return;
        printToLog(rawResponse);
        try {
            JSONObject jsonResponse = new JSONObject(rawResponse);

            // extract all messages and forms urls
            String updateNextReqTime = PIOCommonUtils.optString(jsonResponse, "next_req_time");
            if(!TextUtils.isEmpty(updateNextReqTime))
                updateNextReqTime = updateNextReqTime.replaceAll("Z$", "+00:00");
            // Stored even when it is absent or empty, so a reply without next_req_time leaves
            // isTimeForFetch with no next time and the next app open fetches again.
            setNextRequestTS(updateNextReqTime);

            JSONArray messagesJSONArray = jsonResponse.optJSONArray("messages");
            List<String> messageCenterNamesList = new CopyOnWriteArrayList<>();
            // A reply without a messages array returns after storing the next time, with no
            // fetch-response event and no listener notification.
            if(messagesJSONArray == null)
                return;

            ORAEventMap eventMap = new ORAEventMap();
            eventMap.put("wt.ev", TrackingEvent.PIO_MC_FETCH_RESPONSE.toString());
            eventMap.put("rsys.mc.status", "200");
            eventMap.put("rsys.mc.msgCount", ""+messagesJSONArray.length());
            sendMCTrackingEvent(eventMap);

            // add messages
            for (int j = 0; j < messagesJSONArray.length(); j++) {
                JSONObject messageJson = messagesJSONArray.optJSONObject(j);
                String iconURL = PIOCommonUtils.optString(messageJson, "icon_url");
                String richMessageURL = PIOCommonUtils.optString(messageJson, "richmessage_url");
                String subject =  PIOCommonUtils.optString(messageJson, "subject");
                String deeplinkURL = PIOCommonUtils.optString(messageJson, "deeplink_url");
                String richMessageHTML = PIOCommonUtils.optString(messageJson, "richmessage_html");
                String messageID = PIOCommonUtils.optString(messageJson, "id");
                trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_FETCHED.toString(), messageID);
                String message = PIOCommonUtils.optString(messageJson, "message");
                String messageCenterNameStr = PIOCommonUtils.optString(messageJson, "message_center_name");
                String deviceID = PIOCommonUtils.optString(messageJson, "device_id");
                String userID = PIOCommonUtils.optString(messageJson, "user_id");

                String formLink = PIOCommonUtils.optString(messageJson, "form_link");
                String timeSent = PIOCommonUtils.optString(messageJson, "sent_ts");

                if(!TextUtils.isEmpty(timeSent))
                    timeSent = timeSent.replaceAll("Z$", "+00:00");

                String expiryTime = PIOCommonUtils.optString(messageJson, "expiry_ts");
                if(!TextUtils.isEmpty(expiryTime))
                    expiryTime = expiryTime.replaceAll("Z$", "+00:00");

                // Custom key-value pair
                JSONObject customKeyValPairs = messageJson.optJSONObject("custom_key_value_pairs");
                String customKeyValPairsStr =  null;
                if(customKeyValPairs != null)
                    customKeyValPairsStr = customKeyValPairs.toString();

                // read status
                // A message will be unread by default
                String readStatus = PIOCommonUtils.optString(messageJson, "read_status", "U");

                // read status timestamp
                String timestamp = PIOCommonUtils.optString(messageJson, "modified_ts");
                if(!TextUtils.isEmpty(timestamp))
                    timestamp = timestamp.replaceAll("Z$", "+00:00");

                ContentValues cacheValues = new ContentValues();
                cacheValues.put("icon_url", iconURL);
                cacheValues.put("richmessage_url", richMessageURL);
                cacheValues.put("subject", subject);
                cacheValues.put("expiry_ts", expiryTime);
                cacheValues.put("deeplink_url", deeplinkURL);
                cacheValues.put("richmessage_html", richMessageHTML);
                cacheValues.put("id", messageID);
                cacheValues.put("sent_ts", timeSent);
                cacheValues.put("message", message);
                cacheValues.put("message_center_name", messageCenterNameStr);
                cacheValues.put("device_id", deviceID);
                cacheValues.put("user_id", userID);
                // The cache row expires 15 days after the fetch time and its form link 30 days
                // after it. removeExpiredMessages deletes the link 15 days later than the message.
                cacheValues.put("expiry_datetime", computeExpiryDate(lastRetrievalTimeStamp, 15)); // default 15 days
                cacheValues.put("fetch_datetime", lastRetrievalTimeStamp);
                cacheValues.put("custom_key_value_pairs", customKeyValPairsStr);
                cacheValues.put("readStatus", readStatus);
                cacheValues.put("readStatusTimestamp", timestamp);

                // add the messages to the database
                trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_RECEIVED.toString(), messageID);
                PIODBStore.getInstance(mContext).insertOrReplace("InboxMessage", cacheValues);
                // Each message gets fetched, received and saved-to-cache events in that order, all
                // subject to the tracking flag.
                trackMessageCenterEvent(TrackingEvent.PIO_MC_MSG_SAVED_TO_SDK_CACHE.toString(), messageID);

                // store the form links in a separate table for easier fetch
                cacheValues = new ContentValues();
                cacheValues.put("messageID", messageID);
                cacheValues.put("form_link", formLink);
                cacheValues.put("expiry_datetime", computeExpiryDate(lastRetrievalTimeStamp, 30)); // default 30 days
                PIODBStore.getInstance(mContext).insertOrReplace("FormLink", cacheValues);

                // update message center names list
                if(!messageCenterNamesList.contains(messageCenterNameStr))
                    messageCenterNamesList.add(messageCenterNameStr);
            }

            // notify register Message Center Update Listeners
            if(!messageCenterNamesList.isEmpty())
                notifyMessageCenterUpdated(messageCenterNamesList);

        } catch (JSONException | SQLiteException e) {
            PIOLogger.v("PIOMCM sM " + e.getMessage());
        }
    }

    // Compute date by adding specified days; Return as string
    @PIOGenerated
    private String computeExpiryDate(String fetchDatetimeStr, int daysToExpire) {
        // The Calendar starts at the current time and keeps it when the fetch time cannot be
        // parsed, so the expiry then counts from now.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(PIOCommonUtils.getDate(fetchDatetimeStr, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        } catch (ParseException pe) {
            PIOLogger.v("PIOMCM cED "+pe.getMessage());
            // falls back to the current date
            // scenario: No fetch date / incorrect fetch date
        }

        // Calendar.DATE rolls over month ends; for example, adding 15 days to day 20 of a 30-day
        // month gives day 5 of the next month.
        cal.add(Calendar.DATE, daysToExpire);
        return PIOCommonUtils.getDateAsString(cal.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }


    @PIOGenerated
    private String parseErrorMessageFromResponse(String rawResponse) {
        if(!TextUtils.isEmpty(rawResponse)) {
            // The error body is logged in full, in chunks, before it is parsed.
            printToLog(rawResponse);
            try {
                JSONObject rawResponseObject = new JSONObject(rawResponse);
                return PIOCommonUtils.optString(rawResponseObject, "status");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Notify the listener back when rich content is available
    @PIOGenerated
    private void notifyRichContentListener(boolean success, String messageId, String htmlContent, PIOMCMessageError error) {
        // Removing the entry makes the success and failure callbacks one-shot per request. An
        // empty map skips the lookup entirely.
        if(mPIOMCRichContentListenerMap != null && !mPIOMCRichContentListenerMap.isEmpty()) {
            PIOMCRichContentListener listener = mPIOMCRichContentListenerMap.remove(messageId);
            if(listener != null) {
                if(success)
                    listener.onSuccess(messageId, htmlContent);
                else
                    listener.onFailure(messageId, error);
            }
        }
    }

    @PIOGenerated
    private void printToLog(String response) {
        if(!TextUtils.isEmpty(response)) {
            // Splits long bodies into pieces of 1000 characters; a 2500-character body logs three
            // lines covering 0–999, 1000–1999 and 2000–2499.
            final int STRING_LIMIT = 1000;
            for (int i=0; i<response.length(); i+=STRING_LIMIT) {
                PIOLogger.v(response.substring(i, Math.min(response.length(), i+STRING_LIMIT)));
            }
        }
    }


    ///////////////////////////////////////////////////
    //  RE-ENGAGEMENT EVENT TRACKER
    ///////////////////////////////////////////////////

    void startSessionForMCEngagementTracking() throws PIOMCMessageException {
        // Opens a display-engagement session. A second start without a stop throws, and the map is
        // cleared so no earlier displays are sent with this session.
        PIOLogger.v("PIOMCM sSfMCET Starting session for message center engagement tracking");
        if(isSessionOpen) {
            PIOLogger.d("[PIOMessageCenter] A session for message center track event is already open; Call onMessageCenterViewFinished first");
            throw new PIOMCMessageException("There is already a session ongoing, please call onMessageCenterViewFinished before starting another onMessageCenterViewVisible");
        }
        isSessionOpen = true;
        trackMessageIdMap.clear();
    }

    // This is called when the an item in  Message Center window is visible to user
    void trackMCDisplayEngagement(String messageId) {
        // Adds a display event to trackMessageIdMap whether or not a session is open. Stopping the
        // session sends it.
        if(TextUtils.isEmpty(messageId)) {
            PIOLogger.v("Invalid messageId");
            PIOLogger.d("[PIOMessageCenter] messageId is empty, MessageCenter engagement cannot be tracked");
            return;
        }
        PIOMCEngagement pioMCEngagement = new PIOMCEngagement();
        pioMCEngagement.setEngagementId(messageId);
        pioMCEngagement.setUserId(PIOUserManager.INSTANCE.getRegisteredUserId());
        pioMCEngagement.setType(PIOMCEngagementType.MSG_DISPLAY);
        pioMCEngagement.setEventTimeStamp(PIOCommonUtils.getDateAsUTCString(new Date(),"yyyy-MM-dd'T'HH:mm:ssZZZZZ"));

        PIOLogger.d("[PIOMessageCenter] MessageCenter display engagements tracked: " + pioMCEngagement);
        // Keyed by message id, so the same message shown twice keeps only the later timestamp.
        trackMessageIdMap.put(messageId, pioMCEngagement);
    }

    // This is called when the user taps on message center item
    void trackMCOpenEngagement(String messageId) {
        // Open events skip the session map. Each call sends one event at once, even outside a
        // session.
        if(TextUtils.isEmpty(messageId)) {
            PIOLogger.d("[PIOMessageCenter] MessageId for tracking is null; Please provide a valid messageId for tracking");
            PIOLogger.d("[PIOMessageCenter] messageId is empty, MessageCenter engagement cannot be tracked");
            return;
        }

        // Call track on the engagement id
        flushOpenEvents(messageId);
    }

    /**
     * Throws when no session is open. Otherwise it closes the session and sends all display events
     * gathered since the start.
     */
    void stopSessionForMCEngagementTracking() throws PIOMCMessageException {
        PIOLogger.v("PIOMCM sSfMCET Stopping session for message center engagement tracking");
        if(!isSessionOpen) {
            throw new PIOMCMessageException("Please call on onMessageCenterViewVisible before calling onMessageCenterViewFinished");
        }
        isSessionOpen = false;
        flushDisplayEngagement();
    }

    /**
     * An empty map yields a null payload and nothing is sent. The map is cleared in both cases.
     */
    private void flushDisplayEngagement(){
        PIOLogger.v("PIOMCM fMCE Flushing recorded events for engagement tracking");
        Map<String,String> params = new HashMap<>();
        String payload = buildPayload(trackMessageIdMap);
        if(payload!=null) {
            params.put("payload", payload);
            mMessageCenterRequestManager.trackMCEngagement(PIOMCEngagementType.MSG_DISPLAY, params);
        } else {
            PIOLogger.d("[PIOMessageCenter] No MessageCenter engagements to sync.");
        }
        trackMessageIdMap.clear();
    }

    private void flushOpenEvents(String messageId) {
        // Wraps the single engagement in a one-entry map so that buildPayload produces the same
        // JSON shape as display events.
        PIOMCEngagement pioMCEngagement = new PIOMCEngagement();
        pioMCEngagement.setEngagementId(messageId);
        pioMCEngagement.setEventTimeStamp(PIOCommonUtils.getDateAsUTCString(new Date(),"yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        pioMCEngagement.setUserId(PIOUserManager.INSTANCE.getRegisteredUserId());
        Map<String, PIOMCEngagement> map = new HashMap<>();
        map.put(messageId, pioMCEngagement);
        String payload = buildPayload(map);
        PIOLogger.d("[PIOMessageCenter] MessageCenter open engagement tracked: " + payload);
        if(payload!=null) {
            Map<String,String> params = new HashMap<>();
            params.put("payload", payload);
            mMessageCenterRequestManager.trackMCEngagement(PIOMCEngagementType.MSG_OPEN, params);
        }
    }

    /*
         "di": "device id",
         "events": [{
             "ei": "engagement id",
             "raisedAt": "2017-08-29T09:12:33.001Z",
             "usr": "1234"
         }],
         "os": "Android"
        }
     */
    private String buildPayload(Map<String, PIOMCEngagement> map) {
        // Returns null for a null or empty map or on a JSON error. Otherwise it adds one events
        // entry per map value; two engagements give an array of length 2, in HashMap order rather
        // than display order.
        JSONObject jsonObject = new JSONObject();
        if ((map != null) && (!map.isEmpty())) {
            try {
                jsonObject.put("di", PIODeviceProfiler.INSTANCE.getUUID());
                jsonObject.put("os", "Android");
                JSONArray array = new JSONArray();
                for (Map.Entry<String, PIOMCEngagement> entry : map.entrySet()) {
                    JSONObject object = new JSONObject();
                    PIOMCEngagement data = entry.getValue();
                    object.put("ei", data.getEngagementId());
                    object.put("usr", data.getUserId());
                    object.put("raisedAt", data.getEventTimeStamp());
                    array.put(object);
                }
                jsonObject.put("events", array);
            } catch (JSONException e) {
                PIOLogger.v("PIOMCM bE Error :: " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
        return jsonObject.toString();
    }

    ///////////////////////////////////////////////////////////////
    //            Event Manager Threshold Configuration Callbacks
    ///////////////////////////////////////////////////////////////

    @Override
    @PIOGenerated
    public void onEventTracked(PIOEvent pioEvent) {
        // Only the three app-open events act, and only once configuration is done. The read-status
        // request is issued before the inbox fetch.
        PIOLogger.v("PIOMCM oET "+pioEvent);
        if(PIOConfigurationManager.INSTANCE.isConfigured()
                && pioEvent != null) {
            switch (pioEvent.getEventName()) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    checkAndGetMessageReadStatus();
                    fetchMessages();
                    break;
            }
        }
    }


    ////////////////////////////////////////////////
    //  RE-FETCH MESSAGES OBSERVER CONFIGURATION
    ////////////////////////////////////////////////

    void addMessageCenterUpdateListener(PIOMessageCenterUpdateListener listener) {
        // Null is ignored, and the contains check keeps a listener from being added twice.
        if(listener == null) {
            PIOLogger.v("PIOMCM aMCUL Listener is null");
            return;
        }

        if(!mMessageCenterUpdateListeners.contains(listener)) {
            mMessageCenterUpdateListeners.add(listener);
        }
    }

    void removeMessageCenterUpdateListener(PIOMessageCenterUpdateListener listener) {
        if(listener == null) {
            PIOLogger.v("PIOMCM rMCUL Listener is null");
            return;
        }

        // A listener that is not registered is left alone.
        if(mMessageCenterUpdateListeners.contains(listener)) {
            mMessageCenterUpdateListeners.remove(listener);
        }
    }

    private void notifyMessageCenterUpdated(List<String> messageCenterNamesList) {
        // Every listener receives the same list instance built in saveMessages.
        if(!mMessageCenterUpdateListeners.isEmpty()) {
            for(PIOMessageCenterUpdateListener listener : mMessageCenterUpdateListeners) {
                listener.onUpdate(messageCenterNamesList);
            }
        }
    }



    ///////////////////////////////////////////////////////////
    // RATE LIMIT FOR MESSAGE CENTER API REQUEST
    ///////////////////////////////////////////////////////////

    boolean isRateLimitApplicable() {
        // Each call that returns false counts as one request. Example: 20 calls within the hour
        // return false and the 21st returns true without counting. Once an hour has passed since
        // the window start, the count resets and that call returns false with a count of 1.
        boolean isRateLimitApplicable = false;

        Date currentDate = new Date();

        long diff = PIOCommonUtils.getDateInterval(mFirstAPIRequestDate, currentDate, TimeUnit.HOURS);
        if(diff >= 1) {
            mCurrentCountOfAPIRequest = 0;
            mFirstAPIRequestDate = currentDate;
        }

        if(mCurrentCountOfAPIRequest >= API_REQUEST_MAX_COUNT) {
            isRateLimitApplicable = true;
        } else {
            mCurrentCountOfAPIRequest++;
        }

        return isRateLimitApplicable;
    }

    // Clear messages for specified user id
    void clearMessagesForUser(String userId) {
        // clear form's related to that user
        StringBuilder querybuilder = new StringBuilder();
        // First collects the ids of the user's unexpired messages so that their FormLink rows can
        // be deleted.
        querybuilder.append("SELECT * FROM InboxMessage WHERE ");
        querybuilder.append("((expiry_ts IS NULL OR expiry_ts = '') OR datetime('now') < datetime(expiry_ts)) AND ");
        querybuilder.append("user_id = '" + escapeSqlValue(userId) + "'");

        List<ContentValues> entities = PIODBStore.getInstance(mContext).get(querybuilder.toString());
        if(entities != null) {
            List<String> messageIdList = new ArrayList<>();
            for (ContentValues message : entities) {
                messageIdList.add(message.getAsString("id"));
            }

            String[] messageIds = messageIdList.toArray(new String[0]);
            PIODBStore.getInstance(mContext).delete("FormLink", "messageID", messageIds);
        }

        // clear inbox msgs
        PIODBStore.getInstance(mContext).delete("InboxMessage", "user_id", new String[]{userId});

    }

    /**
     * Message Center Event Tracking Common Functions
     */

    void setMessageCenterEventTrackingEnabled(boolean enabled) {
        PIOLogger.v("PIOMCM sMCETE "+enabled);
        // Both trackMessageCenterEvent and sendMCTrackingEvent read this flag, so turning it off
        // stops all message center analytics events.
        mPersistenceManager.putBoolean("messageCenterTrackingEnabled", enabled);
        PIOLogger.d("[PIOMessageCenter] MessageCenter Event Tracking enabled: " + enabled);
    }

    boolean isMessageCenterEventTrackingEnabled() {
        // Defaults to false, so tracking stays off until it is enabled explicitly.
        return mPersistenceManager.getBoolean("messageCenterTrackingEnabled", false);
    }

    /**
     * A public overload for any PIOMessageCenterEvent. Calls inside this class that pass a
     * TrackingEvent bind to the more specific private overload below; both end in the string
     * version.
     */
    void trackMessageCenterEvent(PIOMessageCenterEvent event, List<PIOMCMessage> messages) {
        if(messages == null) {
            PIOLogger.v("PIOMCM tMCE No messages");
            return;
        }

        for (PIOMCMessage msg : messages) {
            trackMessageCenterEvent(event.toString(), msg.getId());
        }
    }

    private void trackMessageCenterEvent(TrackingEvent event, List<PIOMCMessage> messages) {
        if(messages == null) {
            PIOLogger.v("PIOMCM tMCE No messages");
            return;
        }

        for (PIOMCMessage msg : messages) {
            trackMessageCenterEvent(event.toString(), msg.getId());
        }
    }

    /**
     * Sends one event for one message. It returns quietly when tracking is off or the id is empty;
     * the enum name becomes the wt.ev value.
     */
    void trackMessageCenterEvent(String event, String messageId) {
        PIOLogger.v("PIOMCM tMCE "+messageId);
        if(!isMessageCenterEventTrackingEnabled()) {
            PIOLogger.v("PIOMCM tMCE Message Center Events Tracking Disabled");
            return;
        }

        if(TextUtils.isEmpty(messageId)) {
            PIOLogger.v("PIOMCM tMCE Invalid messageId");
            PIOLogger.d("[PIOMessageCenter] messageId is empty, MessageCenter engagement cannot be tracked");
            return;
        }

        ORAEventMap eventMap = new ORAEventMap();
        eventMap.put("wt.ev", event);
        eventMap.put("rsys.mc.messageId", messageId);
        sendMCTrackingEvent(eventMap);
    }

    private void sendMCTrackingEvent(ORAEventMap eventMap) {
        if(!isMessageCenterEventTrackingEnabled()) {
            PIOLogger.v("PIOMCM sMCTE Message Center Events Tracking Disabled");
            return;
        }

        if(eventMap == null) {
            PIOLogger.v("PIOMCM sMCTE Eventmap unavailable");
            return;
        }
        // Every event is tagged wt.sys=custom and carries the registered user id before
        // triggerEventImmediately sends it.
        eventMap.put("wt.sys", "custom");
        eventMap.put("rsys.mc.userId", PIOUserManager.INSTANCE.getRegisteredUserId());
        Map<String, String> map = eventMap.getEventMap();
        if (map != null) {
            String logString = "PIOMCM sMCTE";
            if(map.containsKey("wt.ev"))
                logString = logString + " Sending " + map.get("wt.ev");
            if(map.containsKey("rsys.mc.messageId"))
                logString = logString + " for messageId " + map.get("rsys.mc.messageId");
            PIOLogger.v(logString);
        }
        ORABaseDataCollector.getInstance().triggerEventImmediately(eventMap);
    }

    /**
     * MESSAGE READ STATUS UPDATE
     * Local Update
     */

    private void updateMessageReadStatus(String messageId, String status, String readStatusTimestamp) {
        // Writes status and timestamp onto the InboxMessage row with this id. Both the server
        // read-status sync and local status changes come through here.
        ContentValues contentValues = new ContentValues();
        contentValues.put("readStatus", status);
        contentValues.put("readStatusTimestamp", readStatusTimestamp);

        //Update table in local db
        PIODBStore.getInstance(mContext).update("InboxMessage", "id", messageId, contentValues);
    }

    /**
     * Marks a message read or unread. It returns with no callback when the feature flag is off or
     * the id is empty. The local row is updated before the server request, so the cache shows the
     * new status even when the request later fails and the listener gets onFailure.
     */
    void trackMessageCenterMessageStatus(String messageId, boolean status, PIOMCMessageStatusListener listener) {
        if(!isMCMessageReadStatusEnabled()) {
            PIOLogger.v("PIOMCM tMCMS Message Read Status feature not enabled");
            PIOLogger.v("[PIOMessageCenter] Message Read Status feature not enabled. Call EvdeNorManager.setMCMessageReadStatusEnabled() first.");
            return;
        }

        if(TextUtils.isEmpty(messageId)) {
            PIOLogger.v("PIOMCM tMCMS messageId is empty");
            return;
        }

        // if listener is not null then only at the time of successful response, callback triggered
        if(listener != null) {
            mMessageStatusListenerMap.put(messageId, listener);
        }

        // message status: "R" (read) or "U" (unread)
        String messageStatus = (status ? "R" : "U");

        String modifiedDt = PIOCommonUtils.getCurrentDateAsISO8601Str();
        // Update local db -- Read or Unread
        updateMessageReadStatus(messageId, messageStatus, modifiedDt);

        PIOUserManager.INSTANCE.init(mContext);
        PIODeviceProfiler.INSTANCE.init(mContext);
        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        String deviceId = PIODeviceProfiler.INSTANCE.getUUID();

        HashMap<String, String> parameterMap = new HashMap<>();
        parameterMap.put("mi", messageId);
        // usr is sent only for a registered user; di is sent every time.
        if(!TextUtils.isEmpty(userId))
            parameterMap.put("usr", userId);
        parameterMap.put("di", deviceId);
        parameterMap.put("rst", messageStatus);
        mMessageCenterRequestManager.sendMessageReadStatus(parameterMap);
    }

    void setMCMessageReadStatusEnabled(boolean enabled) {
        mPersistenceManager.putBoolean("pio_mc_message_read_status_enabled", enabled);
    }

    boolean isMCMessageReadStatusEnabled() {
        // Defaults to false, so read-status sync and updates do nothing until enabled.
        return mPersistenceManager.getBoolean("pio_mc_message_read_status_enabled", false);
    }

    /**
     * Joins the ids with commas and no trailing comma: ids a, b and c give a,b,c. A null or empty
     * list gives null.
     */
    private String getMessageIdsAsCSVString(List<PIOMCMessage> messages) {
        if(messages == null || messages.isEmpty()) {
            return null;
        }

        StringBuilder messageIds = new StringBuilder();
        for (int index=0; index<messages.size(); index++) {
            messageIds.append(messages.get(index).getId());
            if(index<messages.size()-1) {
                messageIds.append(",");
            }
        }

        return messageIds.toString();
    }

    //////////////////////////////////////////////
    //       EVENT TRACKER TYPES
    //////////////////////////////////////////////

    enum TrackingEvent implements PIOMessageCenterEvent {
        /**
         * Each constant's toString() is sent as the wt.ev value, e.g. PIO_MC_FETCH_REQUEST.
         */
        PIO_MC_FETCH_REQUEST,
        PIO_MC_FETCH_RESPONSE,
        PIO_MC_MSG_FETCHED,
        PIO_MC_MSG_RECEIVED,
        PIO_MC_MSG_SAVED_TO_SDK_CACHE,
        PIO_MC_MSG_READ_FROM_SDK_CACHE,
        PIO_MC_MSG_READY_FOR_DELIVERY,
        PIO_MC_MSG_DELIVERED;
    }

    /**
     * Returns -1 for an empty name instead of defaulting to "Primary". Only rows whose readStatus
     * equals "U" are counted.
     */
    int getMessageCenterUnreadCount(String msgCenterName) {
        if(TextUtils.isEmpty(msgCenterName)) {
            PIOLogger.v("PIOMCM gMCUC Empty message center name");
            return -1;
        }

        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        boolean hasUser = !TextUtils.isEmpty(userId);

        // Counts the unread rows among those that fetchMessagesForMessageCenter lists.
        return PIODBStore.getInstance(mContext).getCount("InboxMessage",
                "readStatus = ? AND ((expiry_ts IS NULL OR expiry_ts = '') OR datetime('now') < datetime(expiry_ts)) AND "
                        + (hasUser ? "user_id = ?" : "(user_id IS NULL OR user_id = '') AND device_id = ?")
                        + " AND message_center_name = ?",
                new String[] {"U", hasUser ? userId : PIODeviceProfiler.INSTANCE.getUUID(), msgCenterName});
    }

}
