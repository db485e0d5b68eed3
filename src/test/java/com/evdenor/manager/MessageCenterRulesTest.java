/*
 * Drives the message center manager through its public calls against the base class's loopback
 * server. Each outcome is checked through the requests the server recorded, the rows left in the
 * local store, the listener callbacks or the logged analytics events. Every test starts from a
 * newly built manager and store. Inside a test, each call that sends a request is followed by
 * awaitRequests before anything is asserted, so the answer has reached the manager first.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The rules, branches and error paths that the message center's calls rest on.
 */
public class MessageCenterRulesTest extends MessageCenterTestBase {

    /**
     * Pattern passed to PIOCommonUtils both to write timestamps for the store and the server
     * answers and to read back an engagement's raisedAt.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    /**
     * The current time shifted by the offset and written in UTC, so at(HOUR) is one hour ahead and
     * at(-25 * HOUR) is twenty-five hours back.
     */
    private static String at(long offsetMillis) {
        return PIOCommonUtils.getDateAsUTCString(new Date(System.currentTimeMillis() + offsetMillis), FORMAT);
    }

    /**
     * Keeps the listed order, so comparisons against a list also check ordering.
     */
    private static List<String> ids(List<PIOMCMessage> messages) {
        return messages.stream().map(PIOMCMessage::getId).collect(Collectors.toList());
    }

    @Test
    public void fetchGate() throws Exception {
        // With the message center off, fetchMessages sends nothing.
        manager.setMessageCenterEnabled(false);
        manager.fetchMessages();
        awaitRequests();
        assertTrue(requests.isEmpty());

        // This answer sets a next-request time one hour ahead, which holds back the second fetch
        // further down.
        answer("/" + API_KEY + "/messages", 200, "{\"next_req_time\":\"" + at(HOUR) + "\",\"messages\":[]}");
        manager.setMessageCenterEnabled(true);
        // A tracked event other than an app-open does not start a fetch.
        PIOEventManager.INSTANCE.trackEvent(new PIOEvent("$SomeOtherEvent"));
        awaitRequests();
        assertTrue("only app-open events fetch", requests.isEmpty());
        manager.fetchMessages();
        awaitRequests();
        assertEquals(1, requests.size());

        // Rows already past expiry in both tables; the next fetch deletes them even though it
        // sends no request.
        ContentValues expired = new ContentValues();
        expired.put("id", "old");
        expired.put("expiry_datetime", at(-HOUR));
        PIODBStore.getInstance(context).insertOrReplace("InboxMessage", expired);
        ContentValues expiredLink = new ContentValues();
        expiredLink.put("messageID", "old");
        expiredLink.put("expiry_datetime", at(-HOUR));
        PIODBStore.getInstance(context).insertOrReplace("FormLink", expiredLink);

        manager.fetchMessages();
        awaitRequests();
        assertEquals("held back by the next-request time", 1, requests.size());
        assertTrue(rows("SELECT * FROM InboxMessage").isEmpty());
        assertTrue(rows("SELECT * FROM FormLink").isEmpty());

        // A last retrieval twenty-five hours back lets the fetch go out while the next-request
        // time is still an hour ahead.
        manager.setLastRetrievalTS(at(-25 * HOUR));
        manager.fetchMessages();
        awaitRequests();
        assertEquals("a retrieval over 24 hours old overrides the next-request time", 2, requests.size());
    }

    @Test
    public void saving() throws Exception {
        // Collects each list handed to the update listener, one entry per notification.
        List<List<String>> updates = new ArrayList<>();
        manager.addMessageCenterUpdateListener(updates::add);
        // m1 has sent and expiry times in Z form plus a form link; m2 carries no form link and is
        // already marked read.
        String answer = "{\"messages\":[" + message("m1", "Primary",
                ",\"sent_ts\":\"2026-12-01T10:00:00Z\",\"expiry_ts\":\"2030-01-01T00:00:00Z\",\"form_link\":\"" + serverUrl + "/r\"")
                + "," + message("m2", "Primary", ",\"read_status\":\"R\"") + "]}";

        // A response tagged with a different API key is dropped and nothing is stored.
        manager.onSuccess(new PIOInternalResponse(200, answer, "other-key"));
        assertTrue(rows("SELECT * FROM InboxMessage").isEmpty());

        manager.onSuccess(new PIOInternalResponse(200, answer, API_KEY));
        // Stored times are rewritten with a +00:00 offset, a missing read_status becomes U, and m2
        // gets a FormLink row even without a link.
        ContentValues m1 = PIODBStore.getInstance(context).get("InboxMessage", "id", "m1");
        assertEquals("2026-12-01T10:00:00+00:00", m1.getAsString("sent_ts"));
        assertEquals("2030-01-01T00:00:00+00:00", m1.getAsString("expiry_ts"));
        assertEquals("U", m1.getAsString("readStatus"));
        assertEquals("R", PIODBStore.getInstance(context).get("InboxMessage", "id", "m2").getAsString("readStatus"));
        assertEquals(serverUrl + "/r", PIODBStore.getInstance(context).get("FormLink", "messageID", "m1").getAsString("form_link"));
        assertNotNull(PIODBStore.getInstance(context).get("FormLink", "messageID", "m2"));
        // A single notification covers the whole batch of two messages.
        assertEquals(1, updates.size());

        manager.setMessageCenterEnabled(true);
        // A response with only a next-request time sends no update, yet the time is kept, so the
        // following fetch sends nothing although the center is enabled.
        manager.onSuccess(new PIOInternalResponse(200, "{\"next_req_time\":\"" + at(HOUR) + "\"}", API_KEY));
        assertEquals(1, updates.size());
        manager.fetchMessages();
        awaitRequests();
        assertTrue("the next-request time is kept", requests.isEmpty());
    }

    @Test
    public void listing() throws Exception {
        // Four messages: one for this device, one expired, one for another device with no user,
        // and one for another device owned by alice.
        fetch(message("mine", "Primary", ""),
                message("expired", "Primary", ",\"expiry_ts\":\"2020-01-01T00:00:00Z\""),
                message("other-device", "Primary", "").replace(deviceId, "another-device"),
                message("alice-elsewhere", "Primary", ",\"user_id\":\"alice\"").replace(deviceId, "another-device"));

        // Only the unexpired message for this device is listed, and an empty center name is
        // reported back as Primary.
        assertEquals(Arrays.asList("mine"), ids(list("")));
        assertEquals("Primary", listedCenterName);

        // Once alice is registered, the listing holds only her message from the other device and
        // drops this device's own.
        PIOUserManager.INSTANCE.registerUserId(context, "alice");
        assertEquals(Arrays.asList("alice-elsewhere"), ids(list("Primary")));

        // A null listener is rejected with an exception.
        assertThrows(PIOMCMessageException.class, () -> manager.fetchMessagesForMessageCenter("Primary", null));
    }

    @Test
    public void richContent() throws Exception {
        // plain has no form link; gone has one whose path answers 404 with a status text.
        fetch(message("plain", "Primary", ""), message("gone", "Primary", ",\"form_link\":\"" + serverUrl + "/rich/gone\""));
        answer("/rich/gone", 404, "{\"status\":\"Message withdrawn\"}");
        List<String> failures = new ArrayList<>();
        PIOMCRichContentListener listener = new PIOMCRichContentListener() {
            @Override
            public void onSuccess(String messageId, String html) {
                // Any rich-content success fails the test.
                throw new AssertionError(html);
            }

            @Override
            public void onFailure(String messageId, PIOMCMessageError error) {
                failures.add(messageId + ": " + error.getErrorDescription());
            }
        };

        // A null listener, and a message without a form link, both throw at once rather than
        // reaching a listener.
        assertThrows(PIOMCRichContentException.class, () -> manager.fetchRichContentForMessage("gone", null));
        assertThrows(PIOMCRichContentException.class, () -> manager.fetchRichContentForMessage("plain", listener));
        manager.fetchRichContentForMessage("gone", listener);
        awaitRequests();

        // The failure description is the status field taken from the 404 body.
        assertEquals(Arrays.asList("gone: Message withdrawn"), failures);
    }

    @Test
    public void readStatus() throws Exception {
        fetch(message("m1", "Primary", ""));
        // Drops the fetch request so only read-status traffic is counted.
        requests.clear();
        // Read-status tracking has not been enabled, so neither call sends a request.
        manager.checkAndGetMessageReadStatus();
        manager.trackMessageCenterMessageStatus("m1", true, null);
        awaitRequests();
        assertTrue("read status is off", requests.isEmpty());

        manager.setMCMessageReadStatusEnabled(true);
        // A 400 answer hands the message id and the raw response body to onFailure.
        answer("/" + API_KEY + "/messages/status", 400, "{\"status\":\"Unknown message\"}");
        List<String> failures = new ArrayList<>();
        manager.trackMessageCenterMessageStatus("m1", false, new PIOMCMessageStatusListener() {
            @Override
            public void onSuccess() {
                throw new AssertionError("success");
            }

            @Override
            public void onFailure(String messageId, String response) {
                failures.add(messageId + " " + response);
            }
        });
        awaitRequests();
        assertEquals(Arrays.asList("m1 {\"status\":\"Unknown message\"}"), failures);
    }

    @Test
    public void engagements() throws Exception {
        // Stopping with no session open throws, and so does starting a second session.
        assertThrows(PIOMCMessageException.class, () -> manager.stopSessionForMCEngagementTracking());
        PIOUserManager.INSTANCE.registerUserId(context, "alice");
        manager.startSessionForMCEngagementTracking();
        assertThrows(PIOMCMessageException.class, () -> manager.startSessionForMCEngagementTracking());
        // Two displays of m1 and one with an empty id during the session, then an open with an
        // empty id after it; all of this yields a single request with a single event for m1.
        manager.trackMCDisplayEngagement("m1");
        manager.trackMCDisplayEngagement("");
        manager.trackMCDisplayEngagement("m1");
        manager.stopSessionForMCEngagementTracking();
        manager.trackMCOpenEngagement("");
        awaitRequests();

        assertEquals(1, requests.size());
        // The request body is a URL-encoded payload form field holding the device, platform and
        // event list.
        JSONObject payload = payload(requests.get(0));
        assertEquals(deviceId, payload.getString("di"));
        assertEquals("Android", payload.getString("os"));
        JSONArray events = payload.getJSONArray("events");
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("m1", event.getString("ei"));
        assertEquals("alice", event.getString("usr"));
        // raisedAt is read back through the same pattern; its value is not compared.
        PIOCommonUtils.getDate(event.getString("raisedAt"), FORMAT);
    }

    @Test
    public void trackingEvents() throws Exception {
        PIOUserManager.INSTANCE.registerUserId(context, "alice");
        // Event tracking is off until enabled, so nothing reaches the data collector's log.
        manager.trackMessageCenterEvent("PIO_MC_MSG_DELIVERED", "m1");
        assertTrue(collectedEvents().isEmpty());

        manager.setMessageCenterEventTrackingEnabled(true);
        manager.trackMessageCenterEvent("PIO_MC_MSG_DELIVERED", "m1");
        // An empty message id is skipped, leaving one logged event tagged as custom and carrying
        // the registered user id.
        manager.trackMessageCenterEvent("PIO_MC_MSG_DELIVERED", "");
        List<String> events = collectedEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("wt.sys=custom"));
        assertTrue(events.get(0), events.get(0).contains("rsys.mc.userId=alice"));
    }
}
