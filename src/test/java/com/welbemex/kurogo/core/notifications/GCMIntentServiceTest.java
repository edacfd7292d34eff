/*
 * Tests that push messages handed to GCMIntentService become notifications, and that registration
 * errors are logged. Each test builds an intent shaped like a push or registration broadcast and
 * delivers it with deliver(), which waits for the service's work before anything is checked.
 * Notifications are then read back through the Robolectric shadow of the NotificationManager, and
 * sending their content intents shows what a tap opens. Two message tests launch StartUpActivity
 * first so that an activity is on top when the notification is tapped.
 */
package com.welbemex.kurogo.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.welbemex.kurogo.core.activity.StartUpActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.AppTest;
import unnamed.GcmHelper;

public class GCMIntentServiceTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers an intent as the push service does, to the app's GCM service. */
    private void deliver(Intent intent) {
        // setClass changes and returns this same intent, so its action and extras reach
        // GCMIntentService through an explicit start.
        context.startService(intent.setClass(context, GCMIntentService.class));
        // Settling lets the service finish posting its notification or log line before the caller
        // asserts anything.
        host.settle();
    }

    private static Intent message(String title, String body, String url) {
        // Null title or url values are still put as extras, so the service sees those keys with no
        // value.
        return new Intent(GcmHelper.RECEIVE).putExtra("title", title).putExtra("body", body).putExtra("url", url);
    }

    @Test
    public void aMessageShowsANotificationThatOpensItsUrl() throws Exception {
        host.launch(StartUpActivity.class);

        // The "id" extra of 7 is the notification id that the lookup below uses.
        deliver(message("Library news", "The library stays open late.", server.baseUrl() + "/news/detail?id=1")
                .putExtra("sound", "content://media/chime").putExtra("id", 7));

        Notification notification = shadowOf(notifications).getNotification(7);
        // The notification's title is fixed app text; the message's own title becomes the short
        // text and its body the expanded text.
        assertEquals("New message from Campus App", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Library news", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("The library stays open late.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Uri.parse("content://media/chime"), notification.sound);

        // Sending the content intent plays a tap, and the asserted text is what the screen must
        // show after opening the message's URL.
        notification.contentIntent.send();
        host.settle();
        assertTrue(host.texts().contains("Library opens late"));
    }

    @Test
    public void aMessageWithoutIdReplacesItsEarlierNotificationAndWithoutUrlOpensTheTopScreen() throws Exception {
        host.launch(StartUpActivity.class);

        // Two identical messages with no "id" are delivered, so without an id each one reuses the
        // same notification slot.
        deliver(message(null, "Shuttle delayed", null));
        deliver(message(null, "Shuttle delayed", null));

        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Shuttle delayed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // With no URL, the tap intent targets the class of whatever activity is on top when the
        // message arrives.
        assertEquals(host.top().getClass().getName(), tap.getComponent().getClassName());

        Activity top = host.top();
        notification.contentIntent.send();
        host.settle();
        // The tap must bring back that same instance and not stack a new one.
        assertSame(top, host.top());
    }

    @Test
    public void registrationErrorsAreLogged() {
        deliver(new Intent(GcmHelper.REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        deliver(new Intent(GcmHelper.REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));

        // SERVICE_NOT_AVAILABLE counts as recoverable and is logged at WARN; anyMatch means other
        // log lines and their order do not matter.
        assertTrue(ShadowLog.getLogsForTag("KurogoNotifications").stream().anyMatch(log -> log.type == Log.WARN
                && log.msg.equals("Recoverable error registering device: error SERVICE_NOT_AVAILABLE")));
        // Any other error, such as ACCOUNT_MISSING, is logged at ERROR with a different message.
        assertTrue(ShadowLog.getLogsForTag("KurogoNotifications").stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.equals("Error registering device: error ACCOUNT_MISSING")));
    }
}
