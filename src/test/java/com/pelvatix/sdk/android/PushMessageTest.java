/*
 * Feeds GCM RECEIVE ordered broadcasts into the app as Play services would and follows what the
 * SDK makes of them. The tests check the push count, delivery to the app's registered handler,
 * token confirmation at the test backend, diagnostics logging, and one stacked notification with
 * its click and delete intents. push() picks the wait to match the outcome: an SDK message is
 * awaited on the received list, while a dropped one is awaited through the wake-lock release and a
 * final run of pending services. Foreign senders, other message types, bad ids and reset, dismiss
 * and disable all go through that same path.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import com.pelvatix.sdk.android.broadcast.PelvatixPushMessageBroadcastReceiver;
import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.LoggableEvent;
import com.pelvatix.sdk.android.diagnostics.PushMessageReceptionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 15: GCM RECEIVE broadcast -> receiver -> intent service -> PelvatixService -> app. */
public class PushMessageTest extends SdkTestCase {

    /**
     * Filled by the handler each test registers; synchronized because it is read inside wait
     * conditions.
     */
    private final List<PelvatixPushMessage> received = Collections.synchronizedList(new ArrayList<>());

    /** Sends the GCM broadcast as Play services would and runs the host until it is handled. */
    private void push(String from, String messageId, String content) {
        // The size before sending makes the wait look for a new message rather than any message at
        // all.
        int before = received.size();
        // The extras follow the SDK's payload keys; the bitplace is always 7 and the foreign ids
        // are prefixed with "mf-"/"bf-", which the assertions use.
        application.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from).putExtra("MessageID", messageId).putExtra("MessageForeignID", "mf-" + messageId)
                .putExtra("BitplaceID", "7").putExtra("BitplaceForeignID", "bf-7").putExtra("content", content), null);
        if (PelvatixSDK.getGCMSenderId().equals(from)) {
            host.runUntil(() -> received.size() > before);
        } else {
            // The intent service releases the receiver's wake lock when it is done, on every path.
            host.runUntil(() -> ShadowPowerManager.getLatestWakeLock() != null
                    && !ShadowPowerManager.getLatestWakeLock().isHeld());
            // Drains the started services so that a dropped message is fully handled before the
            // test asserts anything.
            host.runServices();
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The newest posted notification, or null when none was ever posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static CharSequence[] lines(Notification notification) {
        // The per-message lines kept by an inbox-style notification.
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void pushIsCountedConfirmedBroadcastLoggedAndShown() {
        // Logging is enabled before the SDK starts so that both receptions are recorded.
        DiagnosticsManager.enableEventLogging();
        startSdk();
        // An app may start the SDK again in the same process (another activity).
        PelvatixSDK sdk = startSdk();
        PelvatixPushMessageBroadcastReceiver.registerWithHandler(application, received::add);
        sdk.enableUINotificationsOnPushMessage(android.R.drawable.ic_dialog_info, "com.example.OPEN_PUSH",
                android.R.string.dialog_alert_title, android.R.string.ok);

        push(PelvatixSDK.getGCMSenderId(), "11", "Sale today");
        push(PelvatixSDK.getGCMSenderId(), "12", "Free coffee");

        assertEquals(2, sdk.getReceivedPushMessagesCount());
        PelvatixPushMessage first = received.get(0);
        assertEquals(11, first.getMessageId());
        assertEquals("mf-11", first.getMessageForeignId());
        assertEquals(7, first.getBitplaceId());
        assertEquals("bf-7", first.getBitplaceForeignId());
        assertEquals("Sale today", first.getContent());
        assertEquals("Free coffee", received.get(1).getContent());

        // Each message confirms this device's GCM token (not the message id) with the backend.
        host.runUntil(() -> backend.getConfirmedPushTokens().size() == 2);
        String token = sdk.getGCMRegistrationId();
        // Two confirmations of the same token, one per message.
        assertEquals(List.of(token, token), backend.getConfirmedPushTokens());

        // Both messages stack in one notification; a click opens the app's action with the newest.
        Notification shown = notification();
        // The second message updates the same notification instead of posting another, so the
        // manager holds one notification with number 2.
        assertEquals(1, shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(android.R.drawable.ic_dialog_info, shown.getSmallIcon().getResId());
        assertEquals(application.getString(android.R.string.dialog_alert_title), shadowOf(shown).getContentTitle());
        assertEquals(2, shown.number);
        assertArrayEquals(new CharSequence[] {"Sale today", "Free coffee"}, lines(shown));
        Intent[] clicked = shadowOf(shown.contentIntent).getSavedIntents();
        // The last saved intent is the one the click delivers, carrying message 12, the newest.
        Intent open = clicked[clicked.length - 1];
        assertEquals("com.example.OPEN_PUSH", open.getAction());
        assertEquals(12, ((PelvatixPushMessage) open.getParcelableExtra(PelvatixSDK.EXTRA_PUSH_MESSAGE)).getMessageId());

        // The SDK's own handler logged both receptions.
        List<Long> logged = new ArrayList<>();
        DiagnosticsManager diagnostics = DiagnosticsManager.instance(application);
        Cursor cursor = diagnostics.getEventListCursor();
        // Walks the whole diagnostics log and keeps only push receptions, in log order.
        while (cursor.moveToNext()) {
            LoggableEvent event = diagnostics.eventFromCursor(cursor);
            if (event instanceof PushMessageReceptionEvent) {
                logged.add(((PushMessageReceptionEvent) event).getPushMessage().getMessageId());
            }
        }
        cursor.close();
        assertEquals(List.of(11L, 12L), logged);
    }

    @Test
    public void foreignSenderOtherTypesAreDroppedAndBadIdsBecomeZero() {
        // The app registers GCM with its own sender too; its messages are not the SDK's.
        Result<Void> started = new Result<>();
        // "app-sender" is passed as the app's own sender, whose messages the SDK must ignore.
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", Set.of("app-sender"), started);
        assertEquals(0, await(started).code);
        PelvatixPushMessageBroadcastReceiver.registerWithHandler(application, received::add);

        push("app-sender", "21", "for the app itself");
        // A deleted_messages notice from the SDK's own sender is dropped as well.
        application.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", PelvatixSDK.getGCMSenderId()).putExtra("message_type", "deleted_messages"), null);
        host.runUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        host.runServices();
        // Neither broadcast is counted or delivered.
        assertEquals(0, sdk.getReceivedPushMessagesCount());
        assertTrue(received.isEmpty());

        // A message id that is no number arrives with id 0; a missing extra reads "null".
        application.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", PelvatixSDK.getGCMSenderId()).putExtra("MessageID", "x1")
                .putExtra("content", "no ids"), null);
        host.runUntil(() -> received.size() == 1);
        assertEquals(0, received.get(0).getMessageId());
        assertEquals("null", received.get(0).getMessageForeignId());
        assertEquals(1, sdk.getReceivedPushMessagesCount());
        // The wake lock taken for this last broadcast must also be released once the message is
        // handled.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        host.runUntil(() -> !lock.isHeld());
        // Notifications were never enabled.
        assertNull(notification());
    }

    @Test
    public void resetDismissAndDisableControlTheNotification() throws Exception {
        PelvatixSDK sdk = startSdk();
        PelvatixPushMessageBroadcastReceiver.registerWithHandler(application, received::add);
        sdk.enableUINotificationsOnPushMessage(android.R.drawable.ic_dialog_info, "com.example.OPEN_PUSH",
                android.R.string.dialog_alert_title, android.R.string.ok);

        push(PelvatixSDK.getGCMSenderId(), "31", "one");
        push(PelvatixSDK.getGCMSenderId(), "32", "two");
        assertEquals(2, notification().number);

        sdk.resetSDKNotifications();
        // Services run before the next push so that the reset takes effect first, and the count
        // restarts at 1.
        host.runServices();
        push(PelvatixSDK.getGCMSenderId(), "33", "three");
        assertEquals(1, notification().number);
        assertArrayEquals(new CharSequence[] {"three"}, lines(notification()));

        // The user swiping the notification away sends its delete intent to the service.
        notification().deleteIntent.send();
        // Processing the delete intent empties the stack, so "four" starts a new one.
        host.runServices();
        push(PelvatixSDK.getGCMSenderId(), "34", "four");
        assertArrayEquals(new CharSequence[] {"four"}, lines(notification()));

        sdk.disableUINotificationsOnPushMessage();
        push(PelvatixSDK.getGCMSenderId(), "35", "five");
        // After disabling, the notification stays at "four", but the fifth message is still
        // counted.
        assertArrayEquals(new CharSequence[] {"four"}, lines(notification()));
        assertEquals(5, sdk.getReceivedPushMessagesCount());
    }
}
