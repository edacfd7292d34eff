/*
 * Tests KgouiWebViewActivity, the web screen, against a local site server: loading and applying
 * page config, state and deploy hashes, offline and cached pages, pull-to-refresh and the refresh
 * button, reloads when focus returns, the page script's link, form and ajax reports, error pages,
 * page lifecycle events, the file chooser and full-screen video. The helpers play the parts that
 * Robolectric's web view does not: click() reports a link through the "interception" JavaScript
 * interface and then asks the web view client, and pull() answers the page-location query as a
 * real page would. serveSite() replaces the shared server field and the ROOT_SERVER property, so a
 * test calls it before launch() for the app to use the changed site. Request counts read the
 * server's log of "METHOD path?query" strings.
 */
package com.welbemex.kurogo.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.views.BottomBarLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.function.Consumer;

import siteserver.SiteServer;
import start.AppTest;
import start.Host;
import unnamed.CacheState;
import unnamed.IdRes;
import unnamed.IndicatorMode;
import unnamed.JsInterface;
import unnamed.Site;

public class KgouiWebViewActivityTest extends AppTest {
    /**
     * Used only by edit() to read and rewrite the site description file in place.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void pageIsFetchedRenderedAndItsConfigApplied() {
        KgouiWebViewActivity home = launch();

        assertTrue(host.page().contains("Welcome to the Riverside Campus mobile site."));
        // The page's embedded config marker must be taken out of the HTML before it is rendered.
        assertFalse(host.page().contains("KUROGO_API_JSON"));
        assertTrue(host.texts().contains("Riverside Campus"));
        assertEquals(server.baseUrl() + "/home/index", home.navGroupId);
        // Loading the home page registers the other pages of the site, such as news, with the
        // current Site.
        assertNotNull(Site.getCurrent().getPage(server.baseUrl() + "/news/index"));
        assertTrue(home.pullToRefreshLayout.isEnabled());

        // The info page turns pull-to-refresh off.
        assertFalse(click(home, server.baseUrl() + "/info/index").pullToRefreshLayout.isEnabled());
    }

    @Test
    public void pageHashesReachTheSite() throws IOException {
        // An unchanged copy is served so the test holds a file it can edit while the app runs.
        File site = serveSite(doc -> { });
        KgouiWebViewActivity home = launch();

        // A new state hash on one page makes the other web screens reload when they regain focus.
        edit(site, doc -> doc.put("stateHash", "state-2"));
        // Finishing the news screen gives focus back to home; home's second page request shows
        // that the new state hash made it reload.
        click(home, server.baseUrl() + "/news/index").finish();
        awaitRequests("GET /home/index?_kgourl_type=web", 2);
        // A state hash change alone does not fetch hello again.
        assertEquals(1, requests("GET /kurogo/hello.json"));

        // A new deploy hash asks the site for hello again.
        edit(site, doc -> doc.put("deployHash", "deploy-2"));
        // The pull reloads home, and the page returned with the new deploy hash triggers a second
        // hello request.
        pull(home);
        awaitRequests("GET /kurogo/hello.json", 2);
    }

    @Test
    public void pageWithoutConfigOnLegacySiteShowsTheSiteTitle() throws IOException {
        serveSite(doc -> {
            // A 2.1 site with a page that has no embedded config exercises the legacy path.
            doc.put("version", "2.1");
            ((ObjectNode) doc.get("files")).putObject("/legacy/page")
                    .put("type", "text/html").put("text", "<html><body><p>Legacy page</p></body></html>");
        });
        KgouiWebViewActivity home = launch();

        KgouiWebViewActivity legacy = click(home, server.baseUrl() + "/legacy/page");
        assertTrue(host.page().contains("Legacy page"));
        // With no config, the action bar stays visible and carries the site title.
        assertTrue(legacy.getActionBar().isShowing());
        assertTrue(host.texts().contains("Riverside Campus"));
    }

    @Test
    public void offlineScreenShowsTheDialogTheFreshCopyAndTheOfflineBar() {
        KgouiWebViewActivity info = click(launch(), server.baseUrl() + "/info/index");
        // The previous network info is kept so it can be restored later.
        NetworkInfo online = setNetwork(null);

        // The home page is cached and fresh: it is requested again, and the cache answers.
        KgouiWebViewActivity home = click(info, server.baseUrl() + "/home/index");
        assertTrue(host.page().contains("Welcome to the Riverside Campus mobile site."));
        // Only the launch's request reached the server, so the offline load was answered from the
        // cache.
        assertEquals(1, requests("GET /home/index?_kgourl_type=web"));
        assertTrue(host.texts().contains("Showing offline content"));
        // The offline bar's refresh button is shown with the offline notice.
        assertTrue(home.findViewById(IdRes.bottomBarRefreshButton).isShown());
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals("No network connection", shadowOf(dialog).getTitle());
        // The negative button dismisses the offline dialog while leaving this screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Once one has been dismissed, the dialog does not come back.
        KgouiWebViewActivity offlineInfo = click(home, server.baseUrl() + "/info/index");
        assertNull(Host.dialog());
        assertTrue(host.texts().contains("Showing offline content"));
        // Never cached, it shows why; the bar's refresh button, still offline, requests nothing.
        assertTrue(host.page().contains("No network connection"));
        // The refresh button still runs while offline; the page is unchanged afterwards.
        offlineInfo.findViewById(IdRes.bottomBarRefreshButton).performClick();
        host.settle();
        assertTrue(host.page().contains("No network connection"));

        // Back online, the screen that resumes drops its offline bar.
        setNetwork(online);
        // Finishing the offline info screen resumes home, which checks the network again on
        // resume.
        host.top().finish();
        host.settle();
        assertEquals(home, host.top());
        assertFalse(host.texts().contains("Showing offline content"));
        // Back online, pull-to-refresh is enabled again on home.
        assertTrue(home.pullToRefreshLayout.isEnabled());
    }

    @Test
    public void offlineWithStaleCopyCancelClosesTheScreenWithResult34() throws Exception {
        // A maxAge of 1 on the news page lets its cached copy go stale almost at once.
        serveSite(doc -> ((ObjectNode) doc.at("/modules/news/pages/index")).put("maxAge", 1));
        KgouiWebViewActivity home = launch();
        String news = server.baseUrl() + "/news/index";
        click(home, news).finish();
        host.settle();
        // Caching runs after the screen is closed, so the loop waits up to 5 seconds for the cache
        // to report CACHED before going offline.
        long end = System.currentTimeMillis() + 5000;
        while (URLCacheProvider.getCacheState(news + "?_kgourl_type=web") != CacheState.CACHED && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        setNetwork(null);

        KgouiWebViewActivity offlineNews = click(home, news);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(offlineNews.isFinishing());
        // 34 is the result code the closed screen must hand back to the screen that opened it.
        assertEquals(34, shadowOf(offlineNews).getResultCode());
        assertEquals(home, host.top());
    }

    @Test
    public void pullToRefreshAndTheRefreshButtonReloadThePageLocationFromTheNetwork() {
        KgouiWebViewActivity home = launch();
        String location = server.baseUrl() + "/news/detail?id=2";

        // Not settling leaves the location query pending, so the script it ran can be inspected
        // and answered by hand.
        pullWithoutSettling(home);
        // A refresh first asks the page for its current location through customQuery.onValue.
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("customQuery.onValue("));
        // Answering with a different URL shows that the refresh reloads that location, not the
        // page that was first loaded.
        home.bridge.onValue(location);
        BottomBarLoader bottomBar = home.findViewById(IdRes.bottomBarLoader);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // While the reload is under way, the bottom bar is shown in UPDATING mode; it is hidden
        // again once the page has loaded.
        assertEquals(IndicatorMode.UPDATING, bottomBar.getIndicatorMode());
        host.settle();
        assertTrue(host.page().contains("The varsity eight won the river regatta by two lengths."));
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertFalse(home.pullToRefreshLayout.isRefreshing());

        // The refresh button takes the same path: a location query, answered here, then a network
        // request.
        home.findViewById(IdRes.bottomBarRefreshButton).performClick();
        home.bridge.onValue(location);
        host.settle();
        // Two requests for the detail page, one per refresh, show that neither was served from the
        // cache.
        assertEquals(2, requests("GET /news/detail?id=2&_kgourl_type=web"));
    }

    @Test
    public void refreshOnReturnPageReloadsWhereItWasLeft() {
        KgouiWebViewActivity news = click(launch(), server.baseUrl() + "/news/index");
        KgouiWebViewActivity detail = click(news, server.baseUrl() + "/news/detail?id=1");
        // Losing focus, the news screen asked its page where it is.
        news.bridge.onValue(server.baseUrl() + "/news/detail?id=2");

        // Finishing the detail screen gives the news screen focus, and it reloads the location it
        // recorded, detail 2, not its own index.
        detail.finish();
        host.settle();
        assertEquals(news, host.top());
        assertTrue(host.page().contains("The varsity eight won the river regatta by two lengths."));
    }

    @Test
    public void aReloadAskedForOnceHappensOnce() {
        KgouiWebViewActivity home = launch();
        // Resetting the reload state asks for one reload; the focus gain carries it out, giving
        // home its second request.
        home.resetReloadState();
        home.onWindowFocusChanged(true);
        host.settle();
        assertEquals(2, requests("GET /home/index?_kgourl_type=web"));

        // Later, while a pull is under way, a dialog takes the focus and gives it back.
        home.pageLoaded = false;
        home.onWindowFocusChanged(false);
        home.onWindowFocusChanged(true);
        host.settle();
        assertEquals(2, requests("GET /home/index?_kgourl_type=web"));
    }

    @Test
    public void aScreenOpenedWithoutAUrlShowsThePageItIsToldIsReady() {
        KgouiWebViewActivity home = launch();
        // a push without a URL reopens the screen on top this way
        home.startActivity(new Intent(home, KgouiWebViewActivity.class));
        host.settle();
        // The new screen is a separate instance stacked on home.
        KgouiWebViewActivity screen = host.top(KgouiWebViewActivity.class);
        assertTrue(screen != home);

        // The kgobridge ready URL is how the page reports it is ready; only then does the web view
        // become visible.
        screen.handleInternalUrl(Uri.parse("kgobridge://page/ready"));
        assertEquals(View.VISIBLE, screen.webView.getVisibility());
    }

    @Test
    public void pageScriptReportsWhatThePageDoes() {
        KgouiWebViewActivity home = launch();
        // After loading, the page script routes link clicks to interception.customLinkClick.
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("window.interception.customLinkClick"));
        // Reads the interface object the activity installed, so the test can report page events as
        // the script would.
        JsInterface interception = (JsInterface) shadowOf(home.webView).getJavascriptInterface("interception");

        // A POST form is left to the web view, which posts it itself.
        String search = server.baseUrl() + "/home/search";
        // A reported POST submit makes the client decline the navigation, so the web view posts
        // the form itself.
        interception.customSubmit("POST", "filter=library", home.currentUrl, search);
        assertFalse(home.webViewClient.shouldOverrideUrlLoading(home.webView, search));
        // Page start and finish for the POST target open no new screen and leave currentUrl on the
        // home page.
        home.webViewClient.onPageStarted(home.webView, search, null);
        home.webViewClient.onPageFinished(home.webView, search);
        assertEquals(home, host.top());
        assertTrue(home.currentUrl.startsWith(server.baseUrl() + "/home/index"));

        // An ajax call leaves the next link click a page navigation.
        interception.customAjax(server.baseUrl() + "/news/index.json", "{\"method\":\"GET\",\"data\":null}");
        String news = server.baseUrl() + "/news/index";
        interception.customLinkClick(news);
        assertTrue(home.webViewClient.shouldOverrideUrlLoading(home.webView, news));
        host.settle();
        assertTrue(host.texts().contains("News"));

        // A GET form opens its result as a new page.
        KgouiWebViewActivity newsScreen = host.top(KgouiWebViewActivity.class);
        String query = search + "?filter=library";
        interception = (JsInterface) shadowOf(newsScreen.webView).getJavascriptInterface("interception");
        // After a GET submit is reported, the navigation to the URL with its query appended is
        // claimed and opened as a new screen.
        interception.customSubmit("GET", "filter=library", newsScreen.currentUrl, search);
        assertTrue(newsScreen.webViewClient.shouldOverrideUrlLoading(newsScreen.webView, query));
        host.settle();
        assertTrue(host.page().contains("Library opens late"));
    }

    @Test
    public void aPageThatFailsShowsItsErrorInTheScreen() {
        KgouiWebViewActivity screen = click(launch(), server.baseUrl() + "/nosuch/index");

        // A failed load shows the HTTP status and the URL in the page, and the bottom bar stays
        // enabled.
        assertTrue(host.page().contains("HTTP 404 " + server.baseUrl() + "/nosuch/index"));
        assertTrue(screen.bottomBarEnabled);
    }

    @Test
    public void pageIsToldWhenItIsHiddenAndShownAgain() {
        KgouiWebViewActivity home = launch();

        KgouiWebViewActivity info = click(home, server.baseUrl() + "/info/index");
        // Opening another screen runs a pagehide event in the page being left; finishing that
        // screen runs pageshow.
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("initEvent('pagehide'"));
        info.finish();
        host.settle();
        assertTrue(shadowOf(home.webView).getLastEvaluatedJavascript().contains("initEvent('pageshow'"));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        KgouiWebViewActivity home = launch();
        WebChromeClient chrome = shadowOf(home.webView).getWebChromeClient();
        // Lambdas can only capture effectively final locals, so the chosen URIs are stored in a
        // one-slot array.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;

        chrome.onShowFileChooser(home.webView, callback, imageChooser());
        // Showing the chooser starts an ACTION_CHOOSER activity for a result.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A RESULT_OK with data passes that data URI to the page's callback.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);

        // Without a picked file, the camera's picture is the result.
        chrome.onShowFileChooser(home.webView, callback, imageChooser());
        chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // The chooser's first extra initial intent is the camera capture, and its EXTRA_OUTPUT is
        // where the picture is written.
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        // RESULT_OK with no data intent means the camera was used, so the callback gets the
        // camera's output URI.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), chosen[0][0]);
    }

    @Test
    public void fullScreenVideoShowsOverThePageUntilBack() {
        KgouiWebViewActivity home = launch();
        FrameLayout video = new FrameLayout(home);
        // One-slot array so the custom view callback lambda can record that it ran.
        boolean[] hidden = {false};

        // Showing the custom view places the video in the container and hides the web view.
        shadowOf(home.webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout container = home.findViewById(IdRes.customViewContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, home.webView.getVisibility());

        // Back while the video shows only hides it, restores the web view and runs the callback,
        // and the activity is not finished.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, home.webView.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(home.isFinishing());
    }

    private KgouiWebViewActivity launch() {
        host.launch(StartUpActivity.class);
        // Launching goes through StartUpActivity, and the web screen it opens is the one returned.
        return host.top(KgouiWebViewActivity.class);
    }

    /** A link click on the page: the page script reports it, then the web view asks its client. */
    private KgouiWebViewActivity click(KgouiWebViewActivity screen, String url) {
        ((JsInterface) shadowOf(screen.webView).getJavascriptInterface("interception")).customLinkClick(url);
        // The client must claim the navigation, which makes the app open the URL itself.
        assertTrue(screen.webViewClient.shouldOverrideUrlLoading(screen.webView, url));
        host.settle();
        // The screen that the click opened, now on top, is returned.
        return host.top(KgouiWebViewActivity.class);
    }

    /** Pulls the page down; the page answers the location query as the web engine would. */
    private void pull(KgouiWebViewActivity screen) {
        pullWithoutSettling(screen);
        // The answer is the base URL of the last data loaded into the web view, so the pull
        // reloads the page shown.
        screen.bridge.onValue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().baseUrl);
        host.settle();
    }

    /** What the pull-to-refresh library does when the page is pulled down. */
    private static void pullWithoutSettling(KgouiWebViewActivity screen) {
        // Sets the layout's refreshing state first, as the library does, before the activity's
        // refresh callback.
        screen.pullToRefreshLayout.setRefreshing(true);
        screen.onRefreshStarted(screen.webView);
    }

    private int requests(String request) {
        // Counts exact matches of the method, path and query string in the server's request log.
        return Collections.frequency(server.requests(), request);
    }

    private void awaitRequests(String request, int count) {
        // Polls for up to 10 seconds, settling between checks; the final assert fails if the count
        // falls short or goes past the expected number.
        long end = System.currentTimeMillis() + 10000;
        while (requests(request) < count && System.currentTimeMillis() < end) {
            host.settle(100, 1000);
        }
        assertEquals(count, requests(request));
    }

    /** Sets the device's network (null: none) and returns the one before. */
    private static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = manager.getActiveNetworkInfo();
        // A null network leaves the device with no active connection.
        shadowOf(manager).setActiveNetworkInfo(network);
        return before;
    }

    /** Serves a changed copy of the site description; the server reads the file on each request. */
    private File serveSite(Consumer<ObjectNode> change) throws IOException {
        // Builds a site file with the change applied, then restarts the server on it.
        File file = siteFile(change);
        server.stop();
        // Port 0 lets the system choose a free port, so the base URL changes on every restart.
        server = SiteServer.start(0, file);
        // The property is updated so the app's next requests go to the new server.
        System.setProperty("ROOT_SERVER", server.baseUrl());
        return file;
    }

    private static void edit(File file, Consumer<ObjectNode> change) {
        try {
            // The whole document is read, changed and written back; the server picks it up on its
            // next request.
            ObjectNode doc = (ObjectNode) JSON.readTree(file);
            change.accept(doc);
            JSON.writeValue(file, doc);
        } catch (IOException e) {
            // The IOException is wrapped as unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    private static WebChromeClient.FileChooserParams imageChooser() {
        // A single-file, image-only request with capture off, as a page's image input would make.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
