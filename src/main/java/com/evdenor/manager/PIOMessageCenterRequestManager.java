/*
 * Builds the message-center HTTP requests and runs them one at a time, in queue order, on a single
 * daemon thread. Each URL is the configured server URL and API key plus a path; fetch queries also
 * carry the device id and any registered user id. Every answer becomes a PIOInternalResponse, with
 * code 0 for an I/O failure. Each response carries an extra naming its request and goes to the
 * completion listener on the background thread. init must run first; otherwise the device and user
 * ids are missing from queries.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the message-center requests to the server, one at a time on a background thread, and
 * hands each answer to the completion listener with the extra that tells the request apart.
 */
class PIOMessageCenterRequestManager {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * One thread keeps requests in submission order, which the tests rely on when a status sync
     * must come before a fetch. The thread is a daemon, so it does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PIOMessageCenterRequests");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read once as each request finishes; with no listener registered, the result is dropped.
     */
    private PIORequestCompletionListener mCompletionListener;

    void init(Context context) {
        PIOUserManager.INSTANCE.init(context);
        PIODeviceProfiler.INSTANCE.init(context);
    }

    void registerCompletionListener(PIORequestCompletionListener listener) {
        mCompletionListener = listener;
    }

    void fetchMessagesForMessageCenter(String messageCenterName) {
        Map<String, String> params = deviceParams();
        params.put("mc", messageCenterName);
        String apiKey = PIOConfigurationManager.INSTANCE.getApiKey();
        // Query order follows the LinkedHashMap: di, then usr when set, then mc, as in
        // ?di=D&mc=Primary. The extra for this request is the API key.
        send("GET", apiUrl("/messages") + "?" + encode(params), null, apiKey);
    }

    void fetchRichContentForMessage(String messageId, String formLink) {
        // The form link is used as the whole URL. Passing the message id as the extra lets the
        // listener match the HTML to its message.
        send("GET", formLink, null, messageId);
    }

    void fetchMessageReadStatus(Map<String, String> params) {
        Map<String, String> query = deviceParams();
        // Caller keys come after di and usr, and they overwrite those two if repeated.
        query.putAll(params);
        send("GET", apiUrl("/messages/status") + "?" + encode(query), null,
                EvdeNorHttpRequestType.TYPE_MC_MESSAGE_FETCH_READ_STATUS.name());
    }

    void sendMessageReadStatus(Map<String, String> params) {
        // The extra is the type name, a colon and the message id, such as
        // TYPE_MC_MESSAGE_UPDATE_READ_STATUS:m1, or ending in :null without mi. Device params are
        // not added, so the caller's map carries di.
        send("POST", apiUrl("/messages/status"), encode(params),
                EvdeNorHttpRequestType.TYPE_MC_MESSAGE_UPDATE_READ_STATUS.name() + ":" + params.get("mi"));
    }

    void trackMCEngagement(PIOMCEngagementType type, Map<String, String> params) {
        String path = type == PIOMCEngagementType.MSG_DISPLAY ? "/engagements/display" : "/engagements/open";
        send("POST", apiUrl(path), encode(params), type.name());
    }

    private Map<String, String> deviceParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("di", PIODeviceProfiler.INSTANCE.getUUID());
        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        if (!TextUtils.isEmpty(userId)) {
            params.put("usr", userId);
        }
        return params;
    }

    private static String apiUrl(String path) {
        // Plain concatenation: server S and key k with /messages give S/k/messages. An unset value
        // becomes the text null; the URL then fails to parse and is reported as code 0.
        return PIOConfigurationManager.INSTANCE.getServerUrl() + "/"
                + PIOConfigurationManager.INSTANCE.getApiKey() + path;
    }

    // Form or query encoding; null values are left out.
    private static String encode(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Skipping null values drops di when init has not run.
            if (param.getValue() == null) {
                continue;
            }
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            // Both parts are URL-encoded as UTF-8, with spaces as + and a comma as %2C, as in
            // messageIds=m1%2Cm2.
            encoded.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return encoded.toString();
    }

    private void send(String method, String url, String form, String extra) {
        mExecutor.execute(() -> {
            PIOInternalResponse response = execute(method, url, form, extra);
            PIORequestCompletionListener listener = mCompletionListener;
            if (listener == null) {
                return;
            }
            // Only 2xx counts as success; the code 0 used for I/O failures goes to onFailure.
            if (response.getResponseCode() >= 200 && response.getResponseCode() < 300) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response);
            }
        });
    }

    private static PIOInternalResponse execute(String method, String url, String form, String extra) {
        PIOLogger.v("PIOMCRM " + method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            // Only a request given a form sends a body; here that is each POST.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; read turns that into
            // an empty string.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new PIOInternalResponse(code, read(in), extra);
        } catch (IOException e) {
            PIOLogger.v("PIOMCRM " + e);
            // Connection, timeout and malformed-URL errors all end here as code 0 with the
            // exception's text.
            return new PIOInternalResponse(0, e.getMessage() == null ? "" : e.getMessage(), extra);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
