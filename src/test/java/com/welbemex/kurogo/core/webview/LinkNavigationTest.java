/*
 * Checks how link clicks and script navigations on the app's web screens are routed: the _kgourl_
 * query flags decide whether a URL replaces the current screen, unwinds the app's URL stack to a
 * parent first, leaves for another app, starts a download or switches site. Each test launches
 * through StartUpActivity, drives the screen's webViewClient directly, lets the Host settle and
 * then reads the top activity, the shown page and KurogoApplication's urlStack. Outside intents
 * are read before any settling, because each Host step takes started activities off the queue.
 */
package com.welbemex.kurogo.core.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.activity.UrlActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.AppTest;
import start.Host;
import unnamed.JsInterface;
import unnamed.Site;

public class LinkNavigationTest extends AppTest {

    @Test
    public void currentLoadsIntoTheSameScreenAndNoneStartsANewTask() {
        KgouiWebViewActivity home = launch();

        // With parent current the home screen itself loads the news page, so the stack holds one
        // entry, and the _kgourl_navigationparent flag is not part of it.
        navigate(home, "/news/index?_kgourl_navigationparent=current");
        assertEquals(home, host.top());
        assertTrue(host.page().contains("Latest stories from campus."));
        assertEquals(Arrays.asList("/news/index"), stack());

        // Parent none, even from a second screen above home, leaves the target alone on the stack
        // as a top-level screen.
        navigate(click(home, "/info/index"), "/news/detail?id=1&_kgourl_navigationparent=none");
        assertEquals(Arrays.asList("/news/detail?id=1"), stack());
        assertTrue(host.top(KgouiWebViewActivity.class).topLevel);
    }

    @Test
    public void siteModuleAndUrlParentsGoBackBeforeOpening() {
        KgouiWebViewActivity news = click(launch(), "/news/index");

        // From home, news index and news detail, parent site unwinds to the first screen and opens
        // info above it: [home, info].
        navigate(click(news, "/news/detail?id=1"), "/info/index?_kgourl_navigationparent=site");
        assertEquals(Arrays.asList("/home/index", "/info/index"), stack());

        news = click(host.top(KgouiWebViewActivity.class), "/news/index");
        // Parent module unwinds only to the first screen of the same module (news index), so
        // detail 2 takes the place of detail 1 above it.
        navigate(click(news, "/news/detail?id=1"), "/news/detail?id=2&_kgourl_navigationparent=module");
        assertEquals(Arrays.asList("/home/index", "/info/index", "/news/index", "/news/detail?id=2"), stack());

        // A full URL as parent unwinds to the screen showing that URL, info here, and opens the
        // detail above it: [home, info, detail 1].
        navigate(host.top(KgouiWebViewActivity.class), "/news/detail?id=1&_kgourl_navigationparent="
                + server.baseUrl() + "/info/index?_kgourl_type=web");
        assertEquals(Arrays.asList("/home/index", "/info/index", "/news/detail?id=1"), stack());
        assertTrue(host.page().contains("The main library now stays open until midnight on weekdays."));
    }

    @Test
    public void linksOutOfTheSiteLeaveTheScreen() {
        KgouiWebViewActivity home = launch();
        // With no browser on the device, a link for one opens nothing.
        assertTrue(clickWithoutSettling(home, "http://example.invalid/campus-map?_kgourl_externalbrowser=1"));
        // Settling runs whatever the override started; Host ignores intents for other packages, so
        // home stays on top.
        host.settle();
        assertEquals(home, host.top());
        // Registers an activity whose filter matches http VIEW intents, so the later
        // external-browser link finds a handler.
        ComponentName browserApp = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, browsable());

        assertTrue(clickWithoutSettling(home, "tel:5551234"));
        // Dial and compose intents are read right after the click, before a step could take them
        // off the queue.
        assertEquals(Intent.ACTION_DIAL, nextOutsideIntent().getAction());
        assertTrue(clickWithoutSettling(home, "mailto:info@example.invalid"));
        assertEquals(Intent.ACTION_SENDTO, nextOutsideIntent().getAction());

        // the in-app browser first: the flag of a later link to the same page still holds
        click(home, "http://example.invalid/campus-map");
        // Without the flag the same page opens inside the app, in UrlActivity.
        assertTrue(host.top() instanceof UrlActivity);
        // Finishing it and settling lets Host drop UrlActivity and bring home back to the
        // foreground.
        host.top().finish();
        host.settle();

        assertTrue(clickWithoutSettling(home, "http://example.invalid/campus-map?_kgourl_externalbrowser=1"));
        Intent browser = nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The outside browser gets the URL with the _kgourl_externalbrowser flag stripped.
        assertEquals("http://example.invalid/campus-map", browser.getDataString());
        host.settle();
        assertEquals(home, host.top());
    }

    @Test
    public void downloadLinkStartsADownload() {
        KgouiWebViewActivity home = launch();
        // the file opened once first: the download flag of a later link to it still holds
        click(home, "/media/campus-map.pdf");
        host.top().finish();
        host.settle();

        assertTrue(clickWithoutSettling(home, "/media/campus-map.pdf?_kgourl_download=1&_kgourl_type=web"));
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request queued with the system DownloadManager, counted before any settling.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Starting download…", ShadowToast.getTextOfLatestToast());
        host.settle();
        // The download leaves no screen of its own above home.
        assertEquals(home, host.top());
    }

    @Test
    public void siteSwitchLinkSwitchesTheSite() {
        KgouiWebViewActivity home = launch();

        // The new site base becomes the server URL plus /north, and the app starts over at
        // StartUpActivity after asking /north/kurogo/hello.json.
        assertTrue(clickWithoutSettling(home, "/north/home/index?_kgourl_siteswitch=1"));
        host.settle();
        assertEquals(server.baseUrl() + "/north", Site.getCurrent().baseUrl);
        assertTrue(server.requests().contains("GET /north/kurogo/hello.json"));
        assertTrue(host.top() instanceof StartUpActivity);
    }

    @Test
    public void retryAfterTheSwitchedSitesErrorAnswerAsksAgain() {
        KgouiWebViewActivity home = launch();

        // The switch to /nowhere ends in a Module not found dialog.
        assertTrue(clickWithoutSettling(home, "/nowhere/home/index?_kgourl_siteswitch=1"));
        host.settle();
        AlertDialog dialog = (AlertDialog) Host.dialog();
        assertEquals("Module not found", shadowOf(dialog).getTitle().toString());
        // The positive button retries: the number of hello requests goes from 1 to 2 and the same
        // dialog shows again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();

        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("GET /nowhere/kurogo/hello.json")).count());
        assertEquals("Module not found", shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
    }

    /**
     * Returns null when settling leaves anything other than a web screen on top.
     */
    private KgouiWebViewActivity launch() {
        host.launch(StartUpActivity.class);
        return host.top(KgouiWebViewActivity.class);
    }

    private String absolute(String url) {
        // Site paths get the test server's base URL; any other URL, such as tel:5551234, passes
        // through unchanged.
        return url.startsWith("/") ? server.baseUrl() + url : url;
    }

    /** A link click: the page script reports it, then the web view asks its client. */
    private boolean clickWithoutSettling(KgouiWebViewActivity screen, String url) {
        url = absolute(url);
        ((JsInterface) shadowOf(screen.webView).getJavascriptInterface("interception")).customLinkClick(url);
        // The interface call comes first so the override sees a reported click; the override's
        // result is returned unasserted, and nothing runs on the looper yet.
        return screen.webViewClient.shouldOverrideUrlLoading(screen.webView, url);
    }

    private KgouiWebViewActivity click(KgouiWebViewActivity screen, String url) {
        // True means the app took the URL over instead of letting the web view load it.
        assertTrue(clickWithoutSettling(screen, url));
        host.settle();
        // Null unless a web screen ends up on top.
        return host.top(KgouiWebViewActivity.class);
    }

    /** The page's script moves it to url, without a link click. */
    private void navigate(KgouiWebViewActivity screen, String url) {
        // No customLinkClick report here, so the app sees a navigation that no click caused.
        assertTrue(screen.webViewClient.shouldOverrideUrlLoading(screen.webView, absolute(url)));
        host.settle();
    }

    /** The app's screens, bottom first, as site paths. */
    private List<String> stack() {
        List<String> paths = new ArrayList<>();
        for (Object url : KurogoApplication.getInstance().urlStack) {
            // Example: base URL + /news/detail?id=1&_kgourl_type=web becomes /news/detail?id=1.
            paths.add(((String) url).replace(server.baseUrl(), "").replaceAll("[?&]_kgourl_type=web", ""));
        }
        return paths;
    }

    private static Intent nextOutsideIntent() {
        // Takes the next recorded activity intent off the queue; null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static IntentFilter browsable() {
        // Matches VIEW intents for http URLs in the default category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }
}
