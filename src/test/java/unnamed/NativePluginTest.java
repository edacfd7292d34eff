/*
 * Tests native plugins: activities and services whose manifest metadata carries a
 * "com.welbemex.PluginName". Before each test the three demo components are declared in the
 * Robolectric package manager and the cache manager is initialized again, so that it finds them by
 * name and by class. Links with a `_kgourl_nativeplugin` parameter are then opened. The tests
 * check that a known name starts the matching screen or service, that an unknown name falls back
 * to an ordinary page, and how often a plugin screen fetches its page config.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.views.AsyncRemoteImageView;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import start.AppTest;

/** Plugins declared the way a plugin's manifest entries would declare them. */
public class NativePluginTest extends AppTest {

    /** A plugin screen: it asks for its page config each time it shows. */
    public static class DemoScreen extends ModuleActivity {
        @Override
        protected void onResume() {
            super.onResume();
            // The config is requested on every resume. Whether a request is actually made depends
            // on responseReceived, which the last test toggles.
            loadPageData(false);
        }
    }

    public static class DemoService extends Service {
        /**
         * The field is static so the test can read the intent after the framework has created and
         * started the service.
         */
        static Intent received;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            received = intent;
            // START_NOT_STICKY means the service is not recreated if it is killed after this
            // command.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static class DemoIntentService extends IntentService {
        /**
         * The field is volatile because onHandleIntent runs on the IntentService's worker thread
         * while the test polls from its own thread.
         */
        static volatile Intent received;

        public DemoIntentService() {
            super("demo");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            received = intent;
        }
    }

    /**
     * The generic type keeps the concrete ActivityInfo or ServiceInfo, so the result can go
     * straight to addOrUpdateActivity or addOrUpdateService.
     */
    private static <T extends ComponentInfo> T plugin(T info, Class<?> type, String name) {
        info.name = type.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", name);
        return info;
    }

    @Before
    public void declarePlugins() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateActivity(plugin(new ActivityInfo(), DemoScreen.class, "demo"));
        pm.addOrUpdateService(plugin(new ServiceInfo(), DemoService.class, "demosvc"));
        pm.addOrUpdateService(plugin(new ServiceInfo(), DemoIntentService.class, "demojob"));
        // Initialization must follow the declarations, because the scan only finds components that
        // are already registered.
        KurogoApplication.getCacheManager().initialize();
    }

    private Activity open(String path) {
        KurogoUrl.getInstance(server.baseUrl() + path).open(host.top());
        host.settle();
        return host.top();
    }

    private long fetches(String request) {
        return server.requests().stream().filter(request::equals).count();
    }

    @Test
    public void initializeFindsThePluginsByNameAndClass() {
        // A screen that names a plugin but is no ModuleActivity is passed over with a warning.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(plugin(new ActivityInfo(), Activity.class, "plain"));
        KurogoApplication.getCacheManager().initialize();
        CacheManager plugins = KurogoApplication.getCacheManager();
        assertEquals(3, plugins.pluginsByName.size());
        assertTrue(plugins.pluginsByName.get("demo") instanceof ActivityPluginInfo);
        assertTrue(plugins.pluginsByName.get("demosvc") instanceof ServicePluginInfo);
        assertTrue(plugins.pluginsByName.get("demojob") instanceof IntentServicePluginInfo);
        // One object is shared by both maps, whether it is found by name or by class.
        assertSame(plugins.pluginsByName.get("demojob"), plugins.pluginsByClass.get(DemoIntentService.class.getName()));
    }

    @Test
    public void pluginLinkOpensThePluginScreenWithItsUrl() {
        host.launch(StartUpActivity.class);
        // The parameter decodes to "/demo/view", which starts with the name of the screen plugin
        // declared in declarePlugins.
        Activity screen = open("/info/index?_kgourl_nativeplugin=%2Fdemo%2Fview");
        assertTrue(screen instanceof DemoScreen);
        assertTrue(((ModuleActivity) screen).currentUrl.startsWith(server.baseUrl() + "/info/index"));
    }

    @Test
    public void pluginLinksStartServicePlugins() throws InterruptedException {
        Activity home = host.launch(StartUpActivity.class);
        open("/news/index?_kgourl_nativeplugin=%2Fdemosvc");
        open("/alerts/index?_kgourl_nativeplugin=%2Fdemojob");
        // Starting a service plugin leaves the same screen on top.
        assertSame(home, host.top());
        assertTrue(DemoService.received.getBooleanExtra("IS_SERVICE_COMPONENT", false));
        // The url extra holds the parameter value still percent-encoded.
        assertEquals("%2Fdemosvc", DemoService.received.getStringExtra("url"));
        // The intent service handles its intent on a worker thread, so this polls for up to 2 s
        // (200 × 10 ms).
        for (int i = 0; i < 200 && DemoIntentService.received == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("%2Fdemojob", DemoIntentService.received.getStringExtra("url"));
    }

    @Test
    public void unknownPluginNameOpensAsAnOrdinaryLink() {
        host.launch(StartUpActivity.class);
        Activity screen = open("/news/index?_kgourl_nativeplugin=%2Fnosuch");
        assertTrue(screen instanceof KgouiWebViewActivity);
        assertTrue(host.page().contains("Latest stories from campus."));
    }

    @Test
    public void pluginScreenGetsItsPageConfigWithOneRequest() {
        host.launch(StartUpActivity.class);
        DemoScreen screen = (DemoScreen) open("/info/index?_kgourl_nativeplugin=%2Fdemo");
        assertTrue(host.texts().contains("Campus info"));
        View groupButton = screen.actionBarController.actionBar.getCustomView().findViewById(IdRes.navbar_navgroup_button);
        assertEquals(server.baseUrl() + "/media/icons/info.png?_kgourl_type=web", ((AsyncRemoteImageView) groupButton).getImageUrl());
        assertTrue(screen.actionBarController.homeButton.isEnabled());

        // Opening and then finishing a page resumes the plugin screen. The page config fetched
        // when the screen first showed counts as received, so this resume makes no new request.
        open("/news/index").finish();
        host.settle();
        assertSame(screen, host.top());
        assertEquals(1, fetches("GET /info/index.json"));

        // With the flag cleared, the next resume fetches the config again, which raises the count
        // to 2.
        screen.responseReceived = false; // as resetReloadState does
        open("/news/index").finish();
        host.settle();
        assertEquals(2, fetches("GET /info/index.json"));
    }
}
