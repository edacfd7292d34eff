/*
 * Robolectric tests of UrlActivity, each starting with the outside server's news page already open
 * in browser. The tests stand in for the web engine, which under ShadowWebView records loads but
 * renders nothing. They call the view's clients as the engine would, through engineShowsPage and
 * clickInBrowser. outsideActivities drains the queue of started activities, so a test calls it
 * once to clear old intents and again to collect new ones.
 */
package com.welbemex.kurogo.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import siteserver.SiteServer;
import start.AppTest;
import start.Host;
import unnamed.BaseWebViewClient;
import unnamed.IdRes;

/**
 * Links outside the site open the in-app browser. Pages outside the site come from a second
 * site server on another port.
 */
public class UrlActivityTest extends AppTest {
    /**
     * Its base URL must not start with the shared server's. For example, shared port 808 and
     * outside port 8080 would match, and outside pages would pass for the site's own.
     */
    private SiteServer outside;
    private UrlActivity browser;

    @Before
    public void openOutsidePage() throws IOException {
        do {
            outside = SiteServer.start(0, new File("stubs/server/site.json"));
        } while (outside.baseUrl().startsWith(server.baseUrl()) && stopped(outside));
        host.launch(StartUpActivity.class);
        browser = clickOnHomePage(outside.baseUrl() + "/news/index");
    }

    /**
     * Returns true so it can sit in the loop condition and stop the rejected server as a side
     * effect.
     */
    private static boolean stopped(SiteServer server) {
        server.stop();
        return true;
    }

    @After
    public void stopOutside() {
        outside.stop();
    }

    /** A click on a link of the site's home page, as the page's interceptor script reports it. */
    private UrlActivity clickOnHomePage(String url) {
        KgouiWebViewActivity home = host.top(KgouiWebViewActivity.class);
        WebView view = (WebView) home.findViewById(IdRes.boringWebViewWV);
        // onLinkClick records the click the way the page's script reports it. The override must
        // then return true, meaning the home view does not load the link itself.
        home.webViewClient.onLinkClick(url);
        assertTrue(home.webViewClient.shouldOverrideUrlLoading(view, url));
        host.settle();
        return host.top(UrlActivity.class);
    }

    /** What the engine does once it has shown a page: keeps it in its history, reports its title. */
    private void engineShowsPage() {
        ShadowWebView web = shadowOf(browser.webView);
        // Pushing the base URL into the shadow's history gives back and forward real entries.
        web.pushEntryToHistory(web.getLastLoadDataWithBaseURL().baseUrl);
        // The non-greedy pattern takes the first title only. A page without a title gets no
        // onReceivedTitle call.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(web.getLastLoadDataWithBaseURL().data);
        if (title.find()) {
            web.getWebChromeClient().onReceivedTitle(browser.webView, title.group(1));
        }
        browser.webView.getWebViewClient().onPageFinished(browser.webView, web.getLastLoadDataWithBaseURL().baseUrl);
    }

    private boolean clickInBrowser(String url) {
        return browser.webView.getWebViewClient().shouldOverrideUrlLoading(browser.webView, url);
    }

    /** The screens of outside apps started since the last call, oldest first. */
    private List<Intent> outsideActivities() {
        List<Intent> intents = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        // Each call removes one intent from the queue. A second call to outsideActivities
        // therefore sees only intents started since the first.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            // Intents without a component are implicit, aimed at other apps. The app's own screens
            // carry a component and are skipped.
            if (started.intent.getComponent() == null) {
                // The shadow returns the most recent intent first, so inserting at the front
                // leaves the list oldest first.
                intents.add(0, started.intent);
            }
        }
        return intents;
    }

    private View loader() {
        return browser.findViewById(IdRes.urlLoader);
    }

    @Test
    public void anOutsidePageLoadsWithItsTitle() {
        assertTrue(host.page().contains("Latest stories from campus."));
        assertEquals(outside.baseUrl() + "/news/index", shadowOf(browser.webView).getLastLoadDataWithBaseURL().baseUrl);
        // The loader is already hidden once the fetched page has been handed to the view.
        assertEquals(View.GONE, loader().getVisibility());
        assertTrue(outside.requests().contains("GET /news/index"));
        assertFalse(host.texts().contains("News"));
        engineShowsPage();
        // The title appears only after onReceivedTitle. The message argument prints the texts if
        // the assertion fails.
        assertTrue(host.texts().toString(), host.texts().contains("News"));
    }

    @Test
    public void theLoaderStaysUntilASlowPageIsIn() throws IOException {
        // /slow.html has a delay of 1500. The first settle below therefore returns while the
        // request is still pending, and the second waits for it.
        SiteServer slow = SiteServer.start(0, siteFile(site -> ((ObjectNode) site.get("files")).putObject("/slow.html")
                .put("type", "text/html").put("delay", 1500).put("text", "<html><body>A page that takes its time.</body></html>")));
        try {
            assertTrue(clickInBrowser(slow.baseUrl() + "/slow.html"));
            host.settle(200, 1000);
            assertEquals(View.VISIBLE, loader().getVisibility());

            host.settle(2000, 10000);
            assertTrue(host.page().contains("A page that takes its time."));
            assertEquals(View.GONE, loader().getVisibility());
        } finally {
            slow.stop();
        }
    }

    @Test
    public void menuMovesThroughHistoryRefreshesOpensOutsideAndFollowsTheNavMenu() {
        // Puts the news page into history first, so back has an entry to move to once the info
        // page is shown.
        engineShowsPage();
        assertTrue(clickInBrowser(outside.baseUrl() + "/info/index"));
        host.settle();
        engineShowsPage();
        Menu menu = shadowOf(browser).getOptionsMenu();
        MenuItem back = menu.findItem(IdRes.action_browser_back);
        MenuItem forward = menu.findItem(IdRes.action_browser_forward);
        MenuItem refresh = menu.findItem(IdRes.action_refresh);
        MenuItem external = menu.findItem(IdRes.action_open_external);
        assertTrue(back.isEnabled());
        // Forward is disabled while the view is at its newest entry.
        assertFalse(forward.isEnabled());

        assertTrue(browser.onOptionsItemSelected(back));
        assertEquals(outside.baseUrl() + "/news/index", browser.getPageName());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        assertTrue(browser.onOptionsItemSelected(forward));
        assertEquals(outside.baseUrl() + "/info/index", browser.getPageName());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // Requests counted before refresh, so only the ones made after it are searched.
        int fetched = outside.requests().size();
        assertTrue(browser.onOptionsItemSelected(refresh));
        // Refresh clears the engine cache and shows the loader before fetching the page again.
        assertTrue(shadowOf(browser.webView).wasClearCacheCalled());
        assertEquals(View.VISIBLE, loader().getVisibility());
        host.settle();
        assertEquals(View.GONE, loader().getVisibility());
        assertTrue(outside.requests().subList(fetched, outside.requests().size()).contains("GET /info/index"));

        // Clears intents from earlier steps, so get(0) below is the one the external item started.
        outsideActivities();
        assertTrue(browser.onOptionsItemSelected(external));
        Intent view = outsideActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(outside.baseUrl() + "/info/index"), view.getData());

        // While the nav menu shows, all four items are disabled. Hiding it restores them by
        // history: back is enabled, and forward stays off at the newest entry.
        browser.getActionBar().getCustomView().findViewById(IdRes.navmenu_button).performClick();
        assertTrue(browser.actionBarController.navMenu.isShowing());
        for (MenuItem item : new MenuItem[] {back, forward, refresh, external}) {
            assertFalse(item.isEnabled());
        }
        browser.actionBarController.navMenu.hide();
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        assertTrue(refresh.isEnabled());
        assertTrue(external.isEnabled());
    }

    @Test
    public void webLinksLoadInPlaceAndPhoneMailAndTextLinksGoOutside() {
        assertTrue(clickInBrowser(outside.baseUrl() + "/news/detail?id=2"));
        host.settle();
        // A web link loads in the same browser activity rather than opening a new one.
        assertSame(browser, host.top());
        assertTrue(host.page().contains("The varsity eight won the river regatta by two lengths."));

        outsideActivities();
        assertTrue(clickInBrowser("tel:5550100"));
        assertTrue(clickInBrowser("mailto:info@example.invalid"));
        assertTrue(clickInBrowser("sms:5550100"));
        List<Intent> intents = outsideActivities();
        // tel maps to ACTION_DIAL, while mailto and sms both map to ACTION_SENDTO. The indexes
        // follow the click order because the list is oldest first.
        assertEquals(Intent.ACTION_DIAL, intents.get(0).getAction());
        assertEquals(Uri.parse("tel:5550100"), intents.get(0).getData());
        assertEquals(Intent.ACTION_SENDTO, intents.get(1).getAction());
        assertEquals(Uri.parse("mailto:info@example.invalid"), intents.get(1).getData());
        assertEquals(Intent.ACTION_SENDTO, intents.get(2).getAction());
        assertEquals(Uri.parse("sms:5550100"), intents.get(2).getData());
        assertSame(browser, host.top());
    }

    /** The engine's answer to a challenge: proceed with credentials or cancel. */
    private static final class Challenge extends HttpAuthHandler {
        /**
         * The username and password passed to proceed; null until proceed is called.
         */
        String[] proceeded;
        boolean cancelled;
        /** The saved credentials were just refused. */
        boolean refused;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // False tells the client that the stored credentials were rejected and must not be
            // reused.
            return !refused;
        }

        @Override
        public void proceed(String username, String password) {
            proceeded = new String[] {username, password};
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void httpAuthenticationUsesSavedCredentialsOrAsksForThem() {
        // The engine keeps saved credentials for the host and realm of the view.
        WebView saved = new WebView(browser) {
            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                return "staff".equals(realm) ? new String[] {"ann", "s3cret"} : null;
            }
        };
        Challenge challenge = new Challenge();
        // The saved view is passed instead of browser.webView, so the client reads credentials
        // from it.
        browser.webView.getWebViewClient().onReceivedHttpAuthRequest(saved, challenge, "127.0.0.1", "staff");
        assertEquals("ann,s3cret", String.join(",", challenge.proceeded));
        // No dialog opens when stored credentials are used.
        assertNull(Host.dialog());

        // Refused saved credentials are not sent again: the user is asked.
        challenge = new Challenge();
        challenge.refused = true;
        browser.webView.getWebViewClient().onReceivedHttpAuthRequest(saved, challenge, "127.0.0.1", "staff");
        AlertDialog dialog = (AlertDialog) Host.dialog();
        // The credentials dialog is titled with the host.
        assertEquals("127.0.0.1", shadowOf(dialog).getTitle());
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        // The first field is the username and the second the password, in the depth-first order
        // collectEditTexts finds them.
        fields.get(0).setText("bob");
        fields.get(1).setText("pa55");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After one step, the positive button's handler has called proceed with the typed values.
        host.step();
        assertEquals("bob,pa55", String.join(",", challenge.proceeded));
        assertFalse(challenge.cancelled);
    }

    /**
     * Walks depth-first in child order, so fields come out in layout order.
     */
    private static void collectEditTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectEditTexts(group.getChildAt(i), found);
            }
        }
    }

    @Test
    public void aPageThatCannotBeRequestedShowsWhy() {
        // ftp is neither http nor https, so the request cannot be made and the page states the
        // reason.
        new BaseWebViewClient(browser, browser.webView, "ftp://example.invalid/file").fetch();
        host.settle();
        assertTrue(host.page().contains("Invalid address"));
    }

    @Test
    public void theSitesOwnPagesGetTheLocationAndOtherPagesAskTheUser() {
        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        // Each slot stays null until its callback runs, so null means the prompt is still waiting
        // for an answer.
        Boolean[] allowed = new Boolean[2];
        // The site's own origin is allowed at once, without a dialog.
        chrome.onGeolocationPermissionsShowPrompt(server.baseUrl() + "/", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        assertNull(Host.dialog());

        chrome.onGeolocationPermissionsShowPrompt(outside.baseUrl() + "/", (origin, allow, retain) -> allowed[1] = allow);
        // An outside origin gets no answer yet. A dialog titled with that origin asks the user,
        // and its negative button denies.
        assertNull(allowed[1]);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals(outside.baseUrl() + "/", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(allowed[1]);
    }

    @Test
    public void fullScreenVideoShowsOverThePageUntilItIsHidden() {
        FrameLayout video = new FrameLayout(browser);
        WebChromeClient chrome = shadowOf(browser.webView).getWebChromeClient();
        // Shown means the video is attached to the visible window; a null parent after hiding
        // means it was removed.
        chrome.onShowCustomView(video, () -> { });
        assertTrue(video.isShown());

        chrome.onHideCustomView();
        assertNull(video.getParent());
    }

    @Test
    public void aPdfIsHandedToAnOutsideViewerAndTheViewBlanked() {
        String pdf = outside.baseUrl() + "/media/campus-map.pdf";
        outsideActivities();
        // A PDF link goes to a viewer app by its type. Only the file name of the data is checked,
        // not the whole URI.
        assertTrue(clickInBrowser(pdf));
        host.settle();
        Intent viewer = outsideActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("campus-map.pdf", viewer.getData().getLastPathSegment());
        // The view is blanked by loading empty data at the PDF's own URL.
        assertEquals("", shadowOf(browser.webView).getLastLoadDataWithBaseURL().data);
        assertEquals(pdf, shadowOf(browser.webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void aDownloadLinkStartsADownload() {
        // The _kgourl_download=1 parameter turns the link into a download. The request's URI has
        // that parameter removed.
        assertTrue(clickInBrowser(outside.baseUrl() + "/media/campus-map.pdf?_kgourl_download=1"));
        host.settle();
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(outside.baseUrl() + "/media/campus-map.pdf"),
                shadowOf(shadowOf(manager).getRequest(0)).getUri());
        assertEquals("Starting download…", ShadowToast.getTextOfLatestToast());
    }
}
