/*
 * Drives the public message-center calls end to end against a live server named by the mc.server
 * and mc.apiKey system properties, printing each step. It turns the center and read-status sync
 * on, fires the app-open event and waits for the first update to learn which centers got messages.
 * It then lists each center's messages and fetches rich content for the first message that has
 * any. Last, it marks the first message read and prints the unread counts before and after. If no
 * update comes within 30 seconds, it prints a notice and stops without failing.
 */
package com.evdenor.manager;

import android.content.Context;

import com.evdenor.manager.exception.PIOMCRichContentException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's main flow against a message-center server (see the README):
 * mvn -B -q test -Dtest=MessageCenterExample -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dmc.server=http://127.0.0.1:8765 -Dmc.apiKey=demo-key
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Unset properties pass null, which leaves the manager unconfigured.
        PIOConfigurationManager.INSTANCE.configure(System.getProperty("mc.apiKey"), System.getProperty("mc.server"));
        PIOMessageCenterManager manager = PIOMessageCenterManager.getInstance(context);
        manager.setMessageCenterEnabled(true);
        manager.setMCMessageReadStatusEnabled(true);

        List<String> centers = new ArrayList<>();
        CountDownLatch updated = new CountDownLatch(1);
        // The latch counts one, so only the first update is awaited; its names become the centers
        // to walk.
        manager.addMessageCenterUpdateListener(names -> {
            centers.addAll(names);
            updated.countDown();
        });
        // The unit tests show this event syncing read status first and then fetching messages.
        PIOEventManager.INSTANCE.trackEvent(new PIOEvent("$ExplicitAppOpen"));
        // On timeout the method returns normally, so the run still passes when no server answers.
        if (!updated.await(30, TimeUnit.SECONDS)) {
            System.out.println("No messages arrived from " + System.getProperty("mc.server"));
            return;
        }
        System.out.println("Updated message centers: " + centers);

        List<PIOMCMessage> all = new ArrayList<>();
        for (String center : centers) {
            manager.fetchMessagesForMessageCenter(center, new PIOMCMessageListener() {
                @Override
                public void onSuccess(String messageCenterName, List<PIOMCMessage> messages) {
                    System.out.println(messageCenterName + ": " + messages.size() + " message(s)");
                    for (PIOMCMessage message : messages) {
                        System.out.println("  [" + (message.getReadStatus() ? "read" : "unread") + "] "
                                + message.getId() + ": " + message.getSubject() + " - " + message.getMessage());
                    }
                    all.addAll(messages);
                }

                @Override
                public void onFailure(String messageCenterName, PIOMCMessageError error) {
                    System.out.println(messageCenterName + ": failed, " + error.getErrorDescription());
                }
            });
        }
        printUnreadCounts(manager, centers);

        for (PIOMCMessage message : all) {
            CountDownLatch fetched = new CountDownLatch(1);
            try {
                manager.fetchRichContentForMessage(message.getId(), new PIOMCRichContentListener() {
                    @Override
                    public void onSuccess(String messageId, String html) {
                        System.out.println("Rich content of " + messageId + ": " + html);
                        fetched.countDown();
                    }

                    @Override
                    public void onFailure(String messageId, PIOMCMessageError error) {
                        System.out.println("Rich content of " + messageId + " failed: " + error.getErrorDescription());
                        fetched.countDown();
                    }
                });
            } catch (PIOMCRichContentException e) {
                continue; // this message has no rich content
            }
            // The await result is ignored, so a timeout also ends the loop.
            fetched.await(30, TimeUnit.SECONDS);
            // Breaking after the first message whose fetch started means at most one rich-content
            // request is made.
            break;
        }

        if (!all.isEmpty()) {
            String messageId = all.get(0).getId();
            CountDownLatch marked = new CountDownLatch(1);
            // The unit tests show the local read flag set before the server answers.
            manager.trackMessageCenterMessageStatus(messageId, true, new PIOMCMessageStatusListener() {
                @Override
                public void onSuccess() {
                    System.out.println("Marked " + messageId + " read on the server");
                    marked.countDown();
                }

                @Override
                public void onFailure(String failedId, String response) {
                    System.out.println("Marking " + failedId + " read failed: " + response);
                    marked.countDown();
                }
            });
            marked.await(30, TimeUnit.SECONDS);
            // Printed again so the effect of marking read shows in the counts.
            printUnreadCounts(manager, centers);
        }
    }

    private static void printUnreadCounts(PIOMessageCenterManager manager, List<String> centers) {
        for (String center : centers) {
            // The unit tests expect -1 here for an empty center name.
            System.out.println("Unread in " + center + ": " + manager.getMessageCenterUnreadCount(center));
        }
    }
}
