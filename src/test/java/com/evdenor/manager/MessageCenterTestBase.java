/*
 * Gives each Robolectric message center test a loopback HTTP server, whose answer for each path a
 * test can set, along with a newly built manager configured against it. The server records every
 * request before answering it, so tests can assert on what was sent. awaitRequests ties the two
 * together by waiting on the manager's request executor. The remaining helpers build server
 * messages, save and list them, and read back payloads, store rows and logged events.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts a loopback server that answers each path as told and records each request as
 * {method, path?query, body}, and gives every test a fresh manager configured against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MessageCenterTestBase {

    /**
     * Key the manager is configured with; it is also the first segment of the messages path.
     */
    static final String API_KEY = "test-key";

    Context context;
    PIOMessageCenterManager manager;
    String serverUrl;
    String deviceId;
    String listedCenterName;
    /**
     * Each entry is {method, URI with query, body}; copy-on-write because the server thread adds
     * entries while the test thread reads them.
     */
    final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Path to {status code, body}; a path never set gets 200 with an empty body.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons makes getInstance build a new manager and store, and emptying
        // the event listeners stops managers from earlier tests reacting to events.
        setStatic(PIOMessageCenterManager.class, "INSTANCE", null);
        setStatic(PIODBStore.class, "INSTANCE", null);
        ((List<?>) field(PIOEventManager.class, "mListeners").get(PIOEventManager.INSTANCE)).clear();

        // Port 0 lets the system choose a free port, which is read back for serverUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(), body});
            // Answers are matched on the path alone, so a query string does not change the answer.
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{200, ""});
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // one.
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        PIOConfigurationManager.INSTANCE.configure(API_KEY, serverUrl);

        context = RuntimeEnvironment.getApplication();
        manager = PIOMessageCenterManager.getInstance(context);
        // message() puts this id in every message, so fetched messages belong to this device.
        deviceId = PIODeviceProfiler.INSTANCE.getUUID();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void answer(String path, int code, String body) {
        answers.put(path, new Object[]{code, body});
    }

    // Waits until every request sent so far has been answered and handed to the manager.
    void awaitRequests() throws Exception {
        // Private fields are read by reflection to reach the executor; an empty task is queued
        // behind the pending ones and its get blocks for at most 10 seconds before throwing a
        // TimeoutException.
        Object requestManager = field(PIOMessageCenterManager.class, "mMessageCenterRequestManager").get(manager);
        ExecutorService executor = (ExecutorService) field(PIOMessageCenterRequestManager.class, "mExecutor").get(requestManager);
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    // A server message for this device, unread and unexpired unless the extra fields say otherwise.
    String message(String id, String center, String extraFields) {
        // extraFields must start with a comma and is spliced in before the closing brace; nothing
        // is escaped, so ids and center names must already be valid inside a JSON string.
        return "{\"id\":\"" + id + "\",\"message_center_name\":\"" + center + "\",\"subject\":\"Subject " + id
                + "\",\"message\":\"Body " + id + "\",\"device_id\":\"" + deviceId + "\"" + extraFields + "}";
    }

    // Saves the messages through a fetch from the server.
    void fetch(String... messages) throws Exception {
        // The answer is set before the fetch, and awaitRequests makes sure the messages are stored
        // on return.
        answer("/" + API_KEY + "/messages", 200, "{\"messages\":[" + String.join(",", messages) + "]}");
        manager.setMessageCenterEnabled(true);
        manager.resetMessageCenterFetchContext();
        manager.fetchMessages();
        awaitRequests();
    }

    List<PIOMCMessage> list(String center) throws Exception {
        // The result holds only what the listener added before fetchMessagesForMessageCenter
        // returned; onFailure fails the test.
        List<PIOMCMessage> listed = new ArrayList<>();
        manager.fetchMessagesForMessageCenter(center, new PIOMCMessageListener() {
            @Override
            public void onSuccess(String messageCenterName, List<PIOMCMessage> messages) {
                listedCenterName = messageCenterName;
                listed.addAll(messages);
            }

            @Override
            public void onFailure(String messageCenterName, PIOMCMessageError error) {
                throw new AssertionError(error);
            }
        });
        return listed;
    }

    static JSONObject payload(String[] request) throws Exception {
        // The body must be a single payload form field holding URL-encoded JSON.
        assertTrue(request[2].startsWith("payload="));
        return new JSONObject(URLDecoder.decode(request[2].substring("payload=".length()), "UTF-8"));
    }

    static List<String> collectedEvents() {
        List<String> events = new ArrayList<>();
        // Reads what the stub data collector logged, one message per event in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ORABaseDataCollector")) {
            events.add(item.msg);
        }
        return events;
    }

    List<ContentValues> rows(String sql) {
        return PIODBStore.getInstance(context).get(sql);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // setAccessible lets tests reach private and static fields of the library classes.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null target because the field is static.
        field(type, name).set(null, value);
    }
}
