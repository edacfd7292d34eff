/*
 * Tests the URL cache end to end against the test site server. The app is launched, and then the
 * test checks which responses end up stored, with what freshness, and what is later served from
 * the cache. A response that is cached and fresh is served without a new request. Responses
 * without max-age, responses open to any origin, and bodies that break off are not kept. Expired
 * entries are deleted by a clean-up task that a page load schedules, which the test runs early by
 * taking it from TaskScheduler's executor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import start.AppTest;

public class KurogoUrlCacheTest extends AppTest {

    @Test
    public void cacheableResponsesAreStoredAndServedWhileFresh() throws Exception {
        KgouiWebViewActivity home = launch();
        WebView view = home.findViewById(IdRes.boringWebViewWV);
        String homeUrl = server.baseUrl() + "/home/index?_kgourl_type=web";
        // The home page was fetched during launch. Its cache key carries the `_kgourl_type=web`
        // suffix, so every state lookup here uses that suffix.
        assertEquals(CacheState.FRESH, URLCacheProvider.getCacheState(homeUrl));
        assertEquals(300, (int) URLCacheProvider.queryEntry(homeUrl).getAsInteger("maxAge"));
        assertTrue(StringUtils.readStream(KurogoUrl.getInstance(homeUrl).openResponse(false).data)
                .contains("Welcome to the Riverside Campus mobile site."));

        // A sub-resource the page asks for is fetched beside the web view, then served from the cache.
        String news = server.baseUrl() + "/news/index";
        // Null tells the WebView that no cached response exists yet, so the web view loads the URL
        // itself this time.
        assertNull(home.webViewClient.shouldInterceptRequest(view, news));
        // The fetch runs on another thread, so this polls every 50 ms for up to 5 s. If the
        // deadline passes, the loop ends and the assertions below fail instead of the test
        // hanging.
        long end = System.currentTimeMillis() + 5000;
        while (URLCacheProvider.getCacheState(news + "?_kgourl_type=web") != CacheState.FRESH && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        WebResourceResponse cached = home.webViewClient.shouldInterceptRequest(view, news);
        assertEquals("text/html", cached.getMimeType());
        assertTrue(StringUtils.readStream(cached.getData()).contains("Latest stories from campus."));

        // A screen for the fresh page is served from the cache too.
        click(news);
        assertTrue(host.page().contains("Latest stories from campus."));
        // A single GET for the news page proves that both the intercepted request and the click
        // were answered from the cache after the first fetch.
        assertEquals(Arrays.asList("GET /news/index"), newsRequests());
    }

    @Test
    public void responsesWithoutMaxAgeOrOpenToOtherOriginsAreNotStored() {
        launch();
        String info = server.baseUrl() + "/info/index";
        click(info);
        assertTrue(host.page().contains("Visitor parking is behind the science building."));
        assertEquals(CacheState.NOT_CACHED, URLCacheProvider.getCacheState(info + "?_kgourl_type=web"));

        KurogoUrl shared = KurogoUrl.getInstance(server.baseUrl() + "/media/shared.json");
        // With max-age 60 and a Date of now, this entry would otherwise be fresh, so only the CORS
        // header below causes the refusal.
        Map<String, Object> headers = headers("max-age=60", new Date());
        headers.put("Access-Control-Allow-Origin", Collections.singletonList("*"));
        // writeCache returns false when it refuses to store the response.
        assertFalse(shared.writeCache(new ByteArrayInputStream("{}".getBytes()), headers, null, null));
        assertEquals(CacheState.NOT_CACHED, URLCacheProvider.getCacheState(shared.url));

        // A body that breaks off is not kept.
        KurogoUrl broken = KurogoUrl.getInstance(server.baseUrl() + "/media/broken.css");
        // The stream yields "body{" and then throws on the next read, as a dropped connection
        // would.
        InputStream breaksOff = new SequenceInputStream(new ByteArrayInputStream("body{".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // writeCache still returns true here, yet the entry is NOT_CACHED afterwards, so true does
        // not promise that the entry was kept.
        assertTrue(broken.writeCache(breaksOff, headers("max-age=60", new Date()), null, null));
        assertEquals(CacheState.NOT_CACHED, URLCacheProvider.getCacheState(broken.url));
    }

    @Test
    public void aPageClearsExpiredEntries30SecondsLater() throws Exception {
        launch();
        KurogoUrl old = KurogoUrl.getInstance(server.baseUrl() + "/media/old.css");
        // The Date is one hour back and max-age is 60 s, so the entry expired 3540 s ago and reads
        // as CACHED, not FRESH.
        old.writeCache(new ByteArrayInputStream("body{}".getBytes()),
                headers("max-age=60", new Date(System.currentTimeMillis() - 3600000)), null, null);
        assertEquals(CacheState.CACHED, URLCacheProvider.getCacheState(old.url));
        File oldFile = old.getCacheFile();
        assertTrue(oldFile.exists());

        // The page load schedules the clean-up somewhere between 10 and 30 s ahead, and this runs
        // that task now.
        runTasksDueIn(10, 30);
        assertNull(URLCacheProvider.queryEntry(old.url));
        assertFalse(oldFile.exists());
        // The home entry is still within its 300 s max-age, so it survives the clean-up.
        assertEquals(CacheState.FRESH, URLCacheProvider.getCacheState(server.baseUrl() + "/home/index?_kgourl_type=web"));
    }

    private KgouiWebViewActivity launch() {
        host.launch(StartUpActivity.class);
        return host.top(KgouiWebViewActivity.class);
    }

    /** A link click on the top screen's page: the page script reports it, then the web view asks. */
    private void click(String url) {
        KgouiWebViewActivity screen = host.top(KgouiWebViewActivity.class);
        WebView view = screen.findViewById(IdRes.boringWebViewWV);
        ((JsInterface) shadowOf(view).getJavascriptInterface("interception")).customLinkClick(url);
        assertTrue(screen.webViewClient.shouldOverrideUrlLoading(view, url));
        host.settle();
    }

    private List<String> newsRequests() {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) {
            // Matching on the prefix also counts requests that carry query strings.
            if (request.startsWith("GET /news/index")) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Each header value is a one-element list, and the Content-Type is always CSS. The Date is
     * formatted as an HTTP date so the cache can compute the age of the response.
     */
    private static Map<String, Object> headers(String cacheControl, Date date) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("Cache-Control", Collections.singletonList(cacheControl));
        headers.put("Date", Collections.singletonList(HttpDateUtils.formatDate(date)));
        headers.put("Content-Type", Collections.singletonList("text/css; charset=utf-8"));
        return headers;
    }

    /** Runs now what TaskScheduler would run between from and to seconds from now. */
    private static void runTasksDueIn(int from, int to) throws ReflectiveOperationException {
        // The executor is a private static field, which is why the reflection is needed and why
        // get takes null.
        Field field = TaskScheduler.class.getDeclaredField("executor");
        field.setAccessible(true);
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field.get(null);
        int run = 0;
        // The queue is copied first so that removing tasks does not disturb the iteration. The
        // delay is truncated to whole seconds, so 29.9 s counts as 29.
        for (Runnable task : executor.getQueue().toArray(new Runnable[0])) {
            long delay = ((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.SECONDS);
            // The task is removed before it runs so that it never also runs on the executor. A
            // task that is already taken is skipped.
            if (delay >= from && delay <= to && executor.remove(task)) {
                task.run();
                run++;
            }
        }
        // This fails when nothing was due in the window, so a missing schedule cannot pass
        // unnoticed.
        assertTrue(run > 0);
    }
}
