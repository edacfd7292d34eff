/*
 * Robolectric tests that start the app at StartUpActivity against local site servers and check
 * where start-up ends: at the home page, an error page or a dialog. Most tests use the shared
 * server from AppTest. Tests that must break or edit the site run their own SiteServer on a
 * temporary copy of site.json, reached through ROOT_SERVER or a saved LastRootServer. hellos
 * counts the hello requests a server saw, which shows whether start-up asked again.
 */
package com.welbemex.kurogo.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import siteserver.SiteServer;
import start.AppState;
import start.AppTest;
import start.Host;
import unnamed.AppConfig;
import unnamed.CacheState;
import unnamed.IdRes;
import unnamed.KurogoUrl;
import unnamed.Site;
import unnamed.SiteTheme;

public class StartUpActivityTest extends AppTest {
    /**
     * Writing "{" into this copy makes the own server answer hello with HTTP 500, as the
     * failing-hello tests expect.
     */
    private File siteFile;
    /**
     * Null unless the test called ownServer; stopOwnServer stops it after each test.
     */
    private SiteServer own;

    /** A site server of the test's own, on a copy of site.json that the test may change. */
    private String ownServer() throws IOException {
        siteFile = File.createTempFile("site", ".json");
        Files.copy(Paths.get("stubs/server/site.json"), siteFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port, and the copy keeps the shared stub file
        // unchanged for other tests.
        own = SiteServer.start(0, siteFile);
        return own.baseUrl();
    }

    @After
    public void stopOwnServer() {
        if (own != null) {
            own.stop();
        }
    }

    private static long hellos(SiteServer server) {
        // Matches on the request-line prefix, so a query string after hello.json still counts.
        return server.requests().stream().filter(r -> r.startsWith("GET /kurogo/hello.json")).count();
    }

    /** What the error page's web view does when a link is followed. */
    private static void follow(ErrorActivity page, String url) {
        WebView webView = page.findViewById(IdRes.errorActivityDescriptionWebView);
        // Calls the client directly, as the engine would on a link, so the test sees the app's
        // handling without anything being loaded.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String homeUrl() {
        // The cast fails when the top activity is not a module page, so a test expecting home
        // fails right here.
        return ((ModuleActivity) host.top()).currentUrl;
    }

    @Test
    public void startReachesTheHomePage() throws Exception {
        host.launch(StartUpActivity.class);

        assertTrue(host.top() instanceof KgouiWebViewActivity);
        assertTrue(((ModuleActivity) host.top()).currentUrl.startsWith(server.baseUrl() + "/home/index"));
        assertTrue(host.texts().contains("Riverside Campus"));
        assertTrue(host.page().contains("Welcome to the Riverside Campus mobile site."));
        // A single entry on the stack shows the splash was not kept once home opened.
        assertEquals(1, KurogoApplication.getInstance().activityStack.size());

        // hello filled the site and saved it; its capabilities were read
        JSONObject info = new JSONObject(AppConfig.getPrefs(Site.getCurrent().siteId).getString("SiteInfo", "{}"));
        assertEquals(server.baseUrl(), info.getString("appURL"));
        assertTrue(info.getString("homeURL").startsWith(server.baseUrl() + "/home/index"));
        assertEquals("2.4", info.getString("version"));
        // Only presence is checked, because the stored value depends on the site's capabilities.
        assertTrue(AppConfig.getPrefs().contains("AppRequiresGeolocation"));
        // siteconfig's theme reached SiteTheme and was saved
        assertEquals(0xff1a4d8f, SiteTheme.getInstance().navbarBackgroundColor);
        assertTrue(AppConfig.getPrefs().getString("SiteTheme", "").contains("#1a4d8f"));
        // the modo_notifications module registered; the payload assets were fetched into the cache
        assertEquals(1, server.registeredDevices().size());
        // A FRESH cache state for site.js shows that start-up downloaded the payload assets.
        assertEquals(CacheState.FRESH, URLCacheProvider.getCacheState(KurogoUrl.getInstance(server.baseUrl() + "/media/site.js").url));
        // the splash keeps no history: Back on home leaves the app
        host.top().onBackPressed();
        host.settle();
        assertNull(host.top());
    }

    @Test
    public void secondStartOpensTheRememberedHomeAtOnce() throws Exception {
        String base = ownServer();
        System.setProperty("ROOT_SERVER", base);
        host.launch(StartUpActivity.class);
        // Broken after the first start, so only the second start meets a failing hello. Its home
        // page must therefore come from the saved SiteInfo.
        Files.writeString(siteFile.toPath(), "{"); // from now on hello fails

        // a new process: statics and the application's stacks start empty, preferences stay
        KurogoApplication.getInstance().activityStack.clear();
        KurogoApplication.getInstance().urlStack.clear();
        AppState.reset();
        host = new Host();
        host.launch(StartUpActivity.class);

        assertTrue(homeUrl().startsWith(base + "/home/index"));
        assertTrue(host.page().contains("Welcome to the Riverside Campus mobile site."));
        // One hello per start: the second start still asks and fails, yet the remembered home
        // opens.
        assertEquals(2, hellos(own));
    }

    @Test
    public void aSiteWithoutAHomeUrlIsAskedAgainUntilItGivesOne() throws Exception {
        String base = ownServer();
        String site = Files.readString(siteFile.toPath());
        // The replace must match site.json's exact text, trailing comma included, for homePage to
        // be removed.
        Files.writeString(siteFile.toPath(), site.replace("\"homePage\": \"/home/index\",", ""));
        System.setProperty("ROOT_SERVER", base);
        // The site gets its home page once the app has asked a second time.
        Thread server = new Thread(() -> {
            // Polls at most 500 times at 20 ms each, about 10 000 ms in all, until the app has
            // sent a second hello. It then restores the home page, so a later hello succeeds.
            for (int i = 0; i < 500 && hellos(own) < 2; i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            try {
                Files.writeString(siteFile.toPath(), site);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        host.launch(StartUpActivity.class);
        // join waits for the restore, or for the polling limit, before settle lets start-up run to
        // its end.
        server.join();
        host.settle();

        assertTrue(hellos(own) >= 2);
        assertTrue(homeUrl().startsWith(base + "/home/index"));
    }

    @Test
    public void noServerConfiguredPageSwitchesToTheGivenServer() {
        // An empty ROOT_SERVER means no site server is configured.
        System.setProperty("ROOT_SERVER", "");
        host.launch(StartUpActivity.class);

        ErrorActivity page = host.top(ErrorActivity.class);
        assertNotNull(page);
        assertTrue(host.page().contains("Campus App does not know which site server to use"));

        // The server is given URL-encoded and with a trailing slash. The assertion below shows it
        // is saved without the slash.
        follow(page, "kgonative://setserver?root_server=" + Uri.encode(server.baseUrl() + "/"));
        host.settle();
        assertTrue(homeUrl().startsWith(server.baseUrl() + "/home/index"));
        assertEquals(server.baseUrl(), AppConfig.getPrefs().getString("LastRootServer", null));

        // Back to the configured server, which is none.
        KgouiWebViewActivity home = host.top(KgouiWebViewActivity.class);
        // resetserver goes back to the configured server, which is none here, so the no-server
        // page returns.
        home.webViewClient.shouldOverrideUrlLoading(home.findViewById(IdRes.boringWebViewWV), "kgonative://resetserver");
        host.settle();
        assertNotNull(host.top(ErrorActivity.class));
        assertTrue(host.page().contains("Campus App does not know which site server to use"));
    }

    @Test
    public void goneSiteShowsServerGonePageWhoseLinkReturnsToTheConfiguredServer() throws IOException {
        // A local server that answers every path with 410 and no body, since -1 means no response
        // body.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gone.createContext("/", exchange -> {
            exchange.sendResponseHeaders(410, -1);
            exchange.close();
        });
        gone.start();
        try {
            // A saved LastRootServer makes start-up use this server instead of ROOT_SERVER.
            AppConfig.getPrefs().edit().putString("LastRootServer", "http://127.0.0.1:" + gone.getAddress().getPort()).commit();
            host.launch(StartUpActivity.class);

            ErrorActivity page = host.top(ErrorActivity.class);
            assertNotNull(page);
            assertTrue(host.page().contains("Site no longer available"));

            // resetserver drops the saved server, so start-up falls back to the configured shared
            // server.
            follow(page, "kgonative://resetserver");
            host.settle();
            assertTrue(homeUrl().startsWith(server.baseUrl() + "/home/index"));
        } finally {
            gone.stop(0);
        }
    }

    @Test
    public void noNetworkShowsTheNotConnectedDialogWhoseCancelOpensTheErrorPage() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, the device looks offline to the app.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.launch(StartUpActivity.class);

        // The splash loader stays visible behind the dialog.
        assertEquals(View.VISIBLE, host.top(StartUpActivity.class).splashLoader.getVisibility());
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals("No network connection", shadowOf(dialog).getTitle().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNotNull(host.top(ErrorActivity.class));
        assertTrue(host.page().contains("No network connection"));
    }

    @Test
    public void failingHelloFromTheRootServerOpensTheErrorPage() throws IOException {
        String base = ownServer();
        Files.writeString(siteFile.toPath(), "{");
        System.setProperty("ROOT_SERVER", base);
        host.launch(StartUpActivity.class);

        // From the root server, a failing hello goes straight to the error page, which shows the
        // status and URL. The switched-site test below gets a Retry dialog instead.
        assertNotNull(host.top(ErrorActivity.class));
        assertTrue(host.page().contains("HTTP 500 " + base + "/kurogo/hello.json"));
    }

    @Test
    public void failingHelloFromASwitchedSiteOffersRetry() throws IOException {
        String base = ownServer();
        Files.writeString(siteFile.toPath(), "{");
        // Saving the broken server as LastRootServer marks it as a switched site, not the root
        // one.
        AppConfig.getPrefs().edit().putString("LastRootServer", base).commit();
        host.launch(StartUpActivity.class);

        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Retry sends a second hello. That hello fails again and brings back the dialog, whose
        // cancel then opens the error page.
        assertEquals(2, hellos(own));

        Host.dialog().cancel();
        host.settle();
        assertNotNull(host.top(ErrorActivity.class));
        assertTrue(host.page().contains("HTTP 500 " + base + "/kurogo/hello.json"));
    }

    @Test
    public void errorInTheServersAnswerReachesTheAppAsKurogoError() {
        List<KurogoError> errors = new CopyOnWriteArrayList<>();
        Site.addErrorListener(errors::add);
        // The /north site's answer carries an error object, which start-up reports as a
        // KurogoError.
        System.setProperty("ROOT_SERVER", server.baseUrl() + "/north");
        host.launch(StartUpActivity.class);

        // The listener was added before launch, so it catches the first error that start-up
        // reports.
        KurogoError error = errors.get(0);
        assertEquals(9, error.code);
        assertEquals("Location required", error.title);
        assertEquals("North Campus needs your location to pick the nearest campus.", error.getDetail());
        assertTrue(host.texts().contains("Finding your location…"));
        // Start-up stays on the splash, waiting for a location, and opens no module page.
        assertFalse(host.top() instanceof ModuleActivity);
    }
}
