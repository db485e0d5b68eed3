/*
 * Checks each message-center call the app can make, using the manager, the recorded requests and
 * the helpers of MessageCenterTestBase. A test typically seeds the inbox with fetch and clears the
 * recorded requests, so only the call under test counts. It then waits with awaitRequests before
 * asserting on what reached the server or the database. Each recorded request is read as method,
 * path with query, and body. message(id, center, extra) builds a message, and extra adds JSON
 * fields such as form_link or read_status.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * One test for each call that the message center offers the app.
 */
public class MessageCenterManagerTest extends MessageCenterTestBase {

    private final List<List<String>> updates = new ArrayList<>();
    /**
     * One listener object held in a field, so adding it twice and removing it later all refer to
     * the same instance.
     */
    private final PIOMessageCenterUpdateListener updateListener = updates::add;

    @Test
    public void fetchMessagesSavesThemAndTellsTheUpdatedCenters() throws Exception {
        manager.addMessageCenterUpdateListener(updateListener);
        fetch(message("m1", "Primary", ""), message("m2", "Offers", ""), message("m3", "Primary", ""));

        assertEquals(1, requests.size());
        // di comes before mc, and no usr appears because no user id is registered.
        assertEquals("/" + API_KEY + "/messages?di=" + deviceId + "&mc=ORCL_RI_ALL", requests.get(0)[1]);
        assertEquals(3, rows("SELECT id FROM InboxMessage").size());
        // One update covers the whole fetch and lists each center once, in first-seen order; m1
        // and m3 both name Primary, so Primary appears once.
        assertEquals(Collections.singletonList(Arrays.asList("Primary", "Offers")), updates);
    }

    @Test
    public void appOpenEventSyncsReadStatusThenFetches() throws Exception {
        fetch(message("m1", "Primary", ""));
        // Clearing leaves only the requests caused by the event below.
        requests.clear();
        manager.setMCMessageReadStatusEnabled(true);

        PIOEventManager.INSTANCE.trackEvent(new PIOEvent("$ExplicitAppOpen"));
        awaitRequests();

        // Exactly two requests, status first: the single request thread keeps the order in which
        // they were queued.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0)[1].startsWith("/" + API_KEY + "/messages/status?"));
        assertTrue(requests.get(1)[1].startsWith("/" + API_KEY + "/messages?"));
    }

    @Test
    public void listsTheCachedMessagesOfOneCenter() throws Exception {
        // The third argument adds custom pairs and a sent time to m1's JSON.
        fetch(message("m1", "Primary", ",\"custom_key_value_pairs\":{\"k\":\"v\"},\"sent_ts\":\"2026-12-01T10:00:00Z\""),
                message("m2", "Offers", ""));

        List<PIOMCMessage> messages = list("Primary");

        // Only Primary's message comes back; m2 belongs to Offers.
        assertEquals(1, messages.size());
        PIOMCMessage message = messages.get(0);
        assertEquals("m1", message.getId());
        assertEquals("Subject m1", message.getSubject());
        assertEquals("Body m1", message.getMessage());
        assertEquals("v", message.getCustomKeyValue().get("k"));
        // The sent time written with Z must parse to the same Date that PIOCommonUtils gives for
        // that text.
        assertEquals(PIOCommonUtils.getDate("2026-12-01T10:00:00Z", "yyyy-MM-dd'T'HH:mm:ssZZZZZ"), message.getSentTimestamp());
        assertFalse(message.getReadStatus());
    }

    @Test
    public void fetchesRichContentFromTheFormLink() throws Exception {
        fetch(message("m1", "Primary", ",\"form_link\":\"" + serverUrl + "/rich/m1\""));
        // Stubs the form link's target, so the rich-content GET receives this HTML.
        answer("/rich/m1", 200, "<html>rich</html>");
        String[] received = new String[2];

        manager.fetchRichContentForMessage("m1", new PIOMCRichContentListener() {
            @Override
            public void onSuccess(String messageId, String html) {
                received[0] = messageId;
                received[1] = html;
            }

            @Override
            public void onFailure(String messageId, PIOMCMessageError error) {
                throw new AssertionError(error);
            }
        });
        // The callback fires on the request thread, so the array is checked only after awaiting.
        awaitRequests();

        assertArrayEquals(new String[]{"m1", "<html>rich</html>"}, received);
    }

    @Test
    public void syncsReadStatusFromTheServer() throws Exception {
        fetch(message("m1", "Primary", ""), message("m2", "Primary", ""));
        answer("/" + API_KEY + "/messages/status", 200,
                "[{\"messageId\":\"m2\",\"status\":\"R\",\"modifiedDt\":\"2026-12-18T10:00:00+00:00\"}]");
        requests.clear();
        manager.setMCMessageReadStatusEnabled(true);

        manager.checkAndGetMessageReadStatus();
        awaitRequests();

        // Both ids go in one messageIds value with the comma encoded as %2C; the regex accepts
        // either order.
        assertTrue(requests.get(0)[1].matches("/" + API_KEY + "/messages/status\\?di=" + deviceId + "&messageIds=m[12]%2Cm[12]"));
        ContentValues row = PIODBStore.getInstance(context).get("InboxMessage", "id", "m2");
        assertEquals("R", row.getAsString("readStatus"));
        // The server's modifiedDt is stored as the same text, not reformatted.
        assertEquals("2026-12-18T10:00:00+00:00", row.getAsString("readStatusTimestamp"));
        // A message absent from the status answer keeps U.
        assertEquals("U", PIODBStore.getInstance(context).get("InboxMessage", "id", "m1").getAsString("readStatus"));
    }

    @Test
    public void marksAMessageReadLocallyAndOnTheServer() throws Exception {
        fetch(message("m1", "Primary", ""));
        requests.clear();
        manager.setMCMessageReadStatusEnabled(true);
        List<String> statuses = new ArrayList<>();

        manager.trackMessageCenterMessageStatus("m1", true, new PIOMCMessageStatusListener() {
            @Override
            public void onSuccess() {
                statuses.add("success");
            }

            @Override
            public void onFailure(String messageId, String response) {
                statuses.add("failure " + messageId);
            }
        });
        // The local flag is already true before the server request is awaited.
        assertTrue(list("Primary").get(0).getReadStatus());
        awaitRequests();

        assertEquals("POST", requests.get(0)[0]);
        assertEquals("/" + API_KEY + "/messages/status", requests.get(0)[1]);
        // The form fields are compared as a set, so their order does not matter; rst=R marks the
        // message read.
        assertEquals(new HashSet<>(Arrays.asList("mi=m1", "di=" + deviceId, "rst=R")),
                new HashSet<>(Arrays.asList(requests.get(0)[2].split("&"))));
        assertEquals(Collections.singletonList("success"), statuses);
    }

    @Test
    public void countsTheUnreadMessagesOfOneCenter() throws Exception {
        fetch(message("m1", "Primary", ""), message("m2", "Primary", ""),
                message("m3", "Offers", ",\"read_status\":\"R\""),
                message("expired", "Primary", ",\"expiry_ts\":\"2020-01-01T00:00:00Z\""),
                message("other-user", "Primary", ",\"user_id\":\"someone-else\""));

        // m1 and m2 count; the expired message and another user's message are left out, giving 2.
        assertEquals(2, manager.getMessageCenterUnreadCount("Primary"));
        // Offers holds only m3, which came marked R.
        assertEquals(0, manager.getMessageCenterUnreadCount("Offers"));
        // An empty center name gives -1, not 0.
        assertEquals(-1, manager.getMessageCenterUnreadCount(""));
    }

    @Test
    public void turningTheMessageCenterOffWipesTheInboxAndFetchContext() throws Exception {
        fetch(message("m1", "Primary", ",\"form_link\":\"x\""));
        assertTrue(manager.isMessageCenterEnabled());

        manager.setMessageCenterEnabled(false);

        assertFalse(manager.isMessageCenterEnabled());
        // Disabling empties both tables and forgets the last retrieval time.
        assertTrue(rows("SELECT * FROM InboxMessage").isEmpty());
        assertTrue(rows("SELECT * FROM FormLink").isEmpty());
        assertNull(manager.getLastRetrievalTS());
    }

    @Test
    public void sendsTheDisplaysOfASessionAndAnOpenEngagement() throws Exception {
        manager.startSessionForMCEngagementTracking();
        manager.trackMCDisplayEngagement("m1");
        manager.trackMCDisplayEngagement("m2");
        manager.stopSessionForMCEngagementTracking();
        manager.trackMCOpenEngagement("m1");
        awaitRequests();

        // The two displays inside the session go out as one request with a two-event array; the
        // open after stopping goes out separately.
        assertEquals(2, requests.size());
        assertEquals("/" + API_KEY + "/engagements/display", requests.get(0)[1]);
        assertEquals(2, payload(requests.get(0)).getJSONArray("events").length());
        assertEquals("/" + API_KEY + "/engagements/open", requests.get(1)[1]);
        // Each event carries its message id under ei.
        assertEquals("m1", payload(requests.get(1)).getJSONArray("events").getJSONObject(0).getString("ei"));
    }

    @Test
    public void sendsTrackingEventsToTheCollectorOnceEnabled() throws Exception {
        fetch(message("m1", "Primary", ""));
        List<PIOMCMessage> messages = list("Primary");
        manager.setMessageCenterEventTrackingEnabled(true);
        // Drops the log entries from setup, so only this call's event is collected.
        ShadowLog.clear();

        manager.trackMessageCenterEvent(PIOMessageCenterManager.TrackingEvent.PIO_MC_MSG_DELIVERED, messages);

        List<String> events = collectedEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("wt.ev=PIO_MC_MSG_DELIVERED"));
        assertTrue(events.get(0), events.get(0).contains("rsys.mc.messageId=m1"));
    }

    @Test
    public void updateListenersAreAddedOnceAndRemoved() throws Exception {
        manager.addMessageCenterUpdateListener(updateListener);
        manager.addMessageCenterUpdateListener(updateListener);
        fetch(message("m1", "Primary", ""));
        // The second add was ignored, so one fetch gives one update.
        assertEquals(1, updates.size());

        manager.removeMessageCenterUpdateListener(updateListener);
        fetch(message("m2", "Primary", ""));
        // After removal, a further fetch reaches no listener.
        assertEquals(1, updates.size());
    }

    @Test
    public void clearsOneUsersMessages() throws Exception {
        fetch(message("m1", "Primary", ",\"user_id\":\"alice\""), message("m2", "Primary", ",\"user_id\":\"bob\""));

        manager.clearMessagesForUser("alice");

        List<ContentValues> left = rows("SELECT id FROM InboxMessage");
        assertEquals(1, left.size());
        assertEquals("m2", left.get(0).getAsString("id"));
        // The cleared user's message is gone from both tables, while the other user's m2 stays.
        assertNull(PIODBStore.getInstance(context).get("FormLink", "messageID", "m1"));
    }

    @Test
    public void limitsRequestsToTwentyAnHour() {
        // None of the first 20 calls is limited; the 21st in a row is.
        for (int call = 0; call < 20; call++) {
            assertFalse(manager.isRateLimitApplicable());
        }
        assertTrue(manager.isRateLimitApplicable());
    }

    @Test
    public void keepsTheLastRetrievalTime() throws Exception {
        manager.setLastRetrievalTS("2026-12-18T10:00:00+00:00");
        assertEquals(new Date(1797588000000L), manager.getLastRetrievalTS());

        manager.setLastRetrievalTS("2026-12-18T10:00:00Z");
        // The +00:00 and Z forms of the same instant must give one Date.
        assertEquals(new Date(1797588000000L), manager.getLastRetrievalTS());
    }
}
