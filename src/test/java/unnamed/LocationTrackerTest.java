/*
 * Tests how device location reaches the site server, mostly through the `_kgourl_lat` and
 * `_kgourl_lon` parameters of kurogo JSON requests. Each test picks a site path through the
 * ROOT_SERVER property, may seed preferences with a fix from an earlier run, and then launches the
 * app. Simulated GPS fixes and time advanced on the main looper drive the tracker through several
 * paths: waiting for a fix, sending a saved fix, falling back after a timeout, handling Play
 * services dialogs, showing site-switch prompts, and reacting to periodic updates and geofence
 * exits. The located method counts matching server requests, which is how each path is checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import siteserver.SiteServer;
import start.AppTest;
import start.Host;

public class LocationTrackerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();

    private void startAt(String path) {
        // The property must be set before the launch, because startup reads it to choose the site.
        System.setProperty("ROOT_SERVER", server.baseUrl() + path);
        host.launch(StartUpActivity.class);
    }

    /** What an earlier run left behind: a site that wanted geolocation, and the fix of that run. */
    private static void savedFix(double latitude, double longitude, long ageMillis) {
        // commit writes the preferences synchronously, so the values are in place before startup
        // reads them.
        AppConfig.getPrefs().edit().putBoolean("AppRequiresGeolocation", true)
                .putFloat("LastSavedLocationLatitude", (float) latitude).putFloat("LastSavedLocationLongitude", (float) longitude)
                .putLong("LastSavedLocationTime", System.currentTimeMillis() - ageMillis).commit();
    }

    /** The device's GPS reports a fix, after the periodic updater's 10 s interval has passed. */
    private void fix(double latitude, double longitude) {
        // Running the main looper's delayed tasks for 11 s lets the 10 s updater interval pass
        // before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // current on either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The number of requests for the site's kurogo page that carried this position. */
    private int located(String sitePath, String page, double latitude, double longitude) {
        // For example, "/north" with page "hello" gives "GET /north/kurogo/hello.json?". The
        // coordinates are then matched as Double text, such as "_kgourl_lat=42.451".
        String prefix = "GET " + sitePath + "/kurogo/" + page + ".json?";
        return (int) server.requests().stream().filter(request -> request.startsWith(prefix)
                && request.contains("_kgourl_lat=" + latitude) && request.contains("_kgourl_lon=" + longitude)).count();
    }

    private void toBackground(Activity activity) {
        // Pause comes before stop, the same order the framework uses when a screen leaves the
        // front.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
    }

    @Test
    public void aLocationRequiredErrorWaitsForAFixAndPeriodicUpdatesFollow() {
        startAt("/north");
        // The splash keeps showing the text that it is waiting for a location until a fix arrives.
        assertTrue(host.texts().contains(context.getString(StringResources.splashscreen_location)));

        fix(42.451, -71.229);
        host.settle();
        assertEquals(1, located("/north", "hello", 42.451, -71.229));
        assertTrue(host.top() instanceof KgouiWebViewActivity);
        // The fix is saved as a float. Reading it back through the same float conversion makes an
        // exact comparison with delta 0 valid.
        assertEquals(42.451f, AppConfig.getPrefs().getFloat("LastSavedLocationLatitude", 0), 0);

        fix(42.456, -71.229);
        host.settle();
        // the periodic updates' request alone: the fence around the last fix waits for the background
        assertEquals(1, located("/north", "locatesite", 42.456, -71.229));
    }

    @Test
    public void aSavedFixUnderFiveMinutesOldIsSentAtOnce() {
        // The fix is 60 s old, well under the five-minute limit.
        savedFix(42.5, -71.25, 60000);

        startAt("/north");

        assertEquals(1, located("/north", "hello", 42.5, -71.25));
        assertTrue(host.top() instanceof KgouiWebViewActivity);
    }

    @Test
    public void withoutAFixIn15SecondsTheLastLocationIsSent() {
        // The fix is 10 minutes old, too old to send at once, so the request waits for a fresh
        // fix.
        savedFix(42.5, -71.25, 600000);
        startAt("/north");
        assertEquals(0, located("/north", "hello", 42.5, -71.25));

        // Advancing the main looper 15 s reaches the timeout, after which the saved fix is sent
        // instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        host.settle();

        assertEquals(1, located("/north", "hello", 42.5, -71.25));
        assertTrue(host.top() instanceof KgouiWebViewActivity);
    }

    @Test
    public void missingPlayServicesShowTheirDialogAndIgnoringItSendsTheLastLocation() {
        // Removing the Play services package makes the availability check report that the services
        // are missing.
        shadowOf(context.getPackageManager()).removePackage("com.google.android.gms");
        startAt("/north");

        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(context.getString(StringResources.google_play_services_missing), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();

        // No fix was ever saved here, so both coordinates are sent as the literal "%40".
        assertTrue(server.requests().contains("GET /north/kurogo/hello.json?_kgourl_lat=%40&_kgourl_lon=%40"));
        assertTrue(host.top() instanceof KgouiWebViewActivity);
    }

    @Test
    public void disabledPlayServicesShowTheirDialogAndCancellingItSendsTheLastLocation() {
        context.getPackageManager().setApplicationEnabledSetting("com.google.android.gms", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        savedFix(42.5, -71.25, 600000);
        startAt("/north");

        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(context.getString(StringResources.google_play_services_disabled), shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog leads to the same fallback as the negative button does: the saved
        // fix is sent.
        dialog.cancel();
        host.settle();

        assertEquals(1, located("/north", "hello", 42.5, -71.25));
    }

    @Test
    public void aLocateSitePromptWaitsForTheSplashAndItsConfirmSwitchesTheSite() throws InterruptedException {
        savedFix(42.5, -71.25, 600000);
        // Play services are connected before the site answers, so periodic updates run at the fix.
        LocationTracker.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        startAt("/north");

        fix(42.377, -71.1167);
        shadowOf(Looper.getMainLooper()).idle();
        // The answer arrives while the splash is in front: the host is held until it is queued.
        for (long end = System.currentTimeMillis() + 10000; DialogManager.queue == null || DialogManager.queue.isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(host.top() instanceof StartUpActivity);
        // Nothing is shown while the splash is in front, because the prompt stays queued.
        assertNull(Host.dialog());

        // Settling lets the splash give way to the web screen, where the queued prompt is then
        // shown.
        host.settle();
        AlertDialog prompt = (AlertDialog) Host.dialog();
        assertTrue(host.top() instanceof KgouiWebViewActivity);
        assertEquals("Switch to Riverside Campus?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        // An empty site path matches requests at the server root, where the confirmed site lives.
        assertEquals(1, located("", "hello", 42.377, -71.1167));
        assertEquals(server.baseUrl(), Site.getCurrent().baseUrl);
        assertTrue(((ModuleActivity) host.top()).currentUrl.startsWith(server.baseUrl() + "/home/index"));
    }

    @Test
    public void continuousGeolocationUpdatesBringAPromptWithADebugSummaryAndItsCancelStays() throws IOException {
        server.stop();
        // The server is restarted with a site config that turns continuousGeolocation on.
        server = SiteServer.start(0, siteFile(site -> site.put("continuousGeolocation", true)));
        // Debug mode is what produces the nearest-site toast checked below.
        AppConfig.debug = true;
        startAt("");

        // The screen leaves the front and comes back: KurogoApplication starts the updates.
        Activity home = host.top();
        toBackground(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        fix(42.45, -71.22);
        host.settle();

        assertEquals("Nearest site: North Campus (0.7 km)", ShadowToast.getTextOfLatestToast());
        AlertDialog prompt = (AlertDialog) Host.dialog();
        // The neutral button dismisses the prompt. After it, the current site is still the root
        // site, and one hello request carried the fix.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.settle();

        assertEquals(1, located("", "hello", 42.45, -71.22));
        assertEquals(server.baseUrl(), Site.getCurrent().baseUrl);
    }

    @Test
    public void leavingTheFenceAroundTheLastFixSendsALocatedRequest() {
        startAt("/north");
        fix(42.451, -71.229);
        host.settle();
        toBackground(host.top());

        // Moving from latitude 42.451 to 42.46 is a shift of 0.009° north, about 1 km, which is
        // far enough to leave the fence around the last fix.
        fix(42.46, -71.229);
        host.settle();

        // Periodic updates stopped with the screen; the request comes from the geofence exit.
        assertEquals(1, located("/north", "locatesite", 42.46, -71.229));
    }
}
