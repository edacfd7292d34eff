/*
 * These tests cover registering the device for push alerts with the test server. Each launches the
 * start screen and reads the requests the server logged. requests filters those log lines by
 * alerts page. registrationId imitates the push service handing over an id, by starting
 * GCMIntentService with a registration intent and then settling so any resulting request is sent.
 * Together the tests cover the first registration, re-registration carrying the stored device id
 * and pass key, a device without the push package, and unregistering on a site refresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.notifications.GCMIntentService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import start.AppTest;

public class PushNotificationManagerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Matches "/alerts/<page>.json?". The slash before the page keeps "register" from matching
     * "/alerts/unregister.json?", where "un" follows the slash.
     */
    private List<String> requests(String page) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.contains("/alerts/" + page + ".json?")) {
                found.add(request);
            }
        }
        return found;
    }

    /** The push service hands the app a (new) registration id. */
    private void registrationId(String id) {
        // The explicit class and the "registration_id" extra are what the service reads. settle
        // lets the register request it triggers reach the server.
        context.startService(new Intent(GcmHelper.REGISTRATION).setClass(context, GCMIntentService.class).putExtra("registration_id", id));
        host.settle();
    }

    @Test
    public void helloRegistersTheDeviceAndItsIdIsSentBackOnTheNextRegistration() {
        host.launch(StartUpActivity.class);

        // The first register has no stored device yet. So it sends the push token without
        // device_id, as the check below shows.
        String first = requests("register").get(0);
        assertTrue(first.contains("platform=android") && first.contains("app_id=" + context.getPackageName())
                && first.contains("mode=release") && first.contains("device_token=" + GcmHelper.getRegistrationId(context)));
        assertFalse(first.contains("device_id="));
        // The device id and pass key are the values stored from the server's answer to that first
        // register.
        String deviceId = NotificationRegistration.getDeviceId();
        String passKey = NotificationRegistration.getPassKey();
        assertEquals(Collections.singleton(deviceId), server.registeredDevices());

        registrationId("renewed-id");

        List<String> registers = requests("register");
        // The newest register request is the one caused by the renewed id.
        String next = registers.get(registers.size() - 1);
        assertTrue(next.contains("device_token=renewed-id") && next.contains("device_id=" + deviceId) && next.contains("pass_key=" + passKey));
        // The server matched the old registration by its pass key and replaced it.
        assertEquals(Collections.singleton(NotificationRegistration.getDeviceId()), server.registeredDevices());
    }

    @Test
    public void withoutThePushServicePackageNothingIsRegistered() {
        // Removing the package makes the app log the warning checked below and skip registering.
        shadowOf(context.getPackageManager()).removePackage("com.google.android.gsf");

        host.launch(StartUpActivity.class);

        assertTrue(requests("register").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("KurogoNotifications").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("Notifications not supported on this device!")));
    }

    @Test
    public void siteRefreshingWithLocationParamsUnregistersAndForgetsTheRegistrations() {
        host.launch(StartUpActivity.class);
        String deviceId = NotificationRegistration.getDeviceId();
        String passKey = NotificationRegistration.getPassKey();

        // true is the "with location params" case the test name refers to. settle lets the
        // unregister request go out.
        PushNotificationManager.getInstance().onSiteRefreshing(true);
        host.settle();

        String unregister = requests("unregister").get(0);
        assertTrue(unregister.contains("device_id=" + deviceId) && unregister.contains("pass_key=" + passKey));
        assertTrue(server.registeredDevices().isEmpty());
        // Forgetting stores empty strings, not null.
        assertEquals("", NotificationRegistration.getDeviceId());
        assertEquals("", NotificationRegistration.getPassKey());

        registrationId("renewed-id");
        // With the registration forgotten, a new push id sends nothing. Only the launch's first
        // register remains.
        assertEquals(1, requests("register").size());
    }
}
