/*
 * Runs one HTTP request on a shared cached thread pool and reports the outcome to a
 * ResponseHandler. A fresh cached copy answers a GET; when offline, any cached copy answers a GET;
 * otherwise the request goes to the network. The caller sets handler, method, headers, skipCache
 * and webContent, then calls execute; perform runs on a pool thread and ends in a deliver or a
 * fail call. fetch follows redirects by hand so each hop is reported and gets its own cookies. It
 * reads the whole body into memory, caches GET bodies through KurogoUrl and hands the handler a
 * separate stream over the same bytes.
 */
package unnamed;

import android.webkit.CookieManager;

import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.error.KurogoHttpError;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request. A fresh cached copy answers it unless skipCache is set; without a network any
 * cached copy does. Otherwise it goes to the network, follows redirects itself (reporting each to
 * the handler) and stores cacheable GET responses through KurogoUrl.
 */
public final class HttpRequest {
    /**
     * The loop runs for redirects 0 through 10, which is 11 requests at most: ten hops are
     * followed, and an eleventh redirect gives TOO_MANY_REDIRECTS.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * The pool is unbounded and shared by every request; threads are created on demand and reused
     * once idle.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final URL url;
    /**
     * May be null; results, errors and redirects are then dropped, and the text MIME check in
     * fetch is skipped.
     */
    public ResponseHandler handler;
    public boolean skipCache = false;
    /**
     * When true, fetch adds the web view's cookies for each URL it requests, redirect targets
     * included.
     */
    public boolean webContent = false;
    public String method = "GET";
    /**
     * A raw map from header name to value; fetch casts both name and value to String, so entries
     * must be Strings.
     */
    public final HashMap headers = new HashMap();

    public HttpRequest(URL url) {
        this.url = url;
    }

    /**
     * Sends the request on a background thread.
     */
    public final void execute() throws RequestException {
        String protocol = url.getProtocol();
        // Any scheme other than http and https is rejected on the calling thread, before anything
        // is queued.
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new RequestException("Unsupported protocol: " + url);
        }
        executor.execute(new RequestTask(this));
    }

    final void perform() {
        String urlString = url.toString();
        // Cache reads use the KurogoUrl of the original URL, while fetch caches each body under
        // the final URL it was fetched from.
        KurogoUrl kurogoUrl = KurogoUrl.getInstance(urlString);
        boolean get = method.equals("GET");
        try {
            // Only GET is served from the cache here; a FRESH state whose copy cannot be opened
            // (null) falls through to the network path.
            if (get && !skipCache && URLCacheProvider.getCacheState(urlString) == CacheState.FRESH) {
                HttpResponse cached = kurogoUrl.openResponse(true);
                if (cached != null) {
                    deliver(cached);
                    return;
                }
            }
            if (!KurogoApplication.isNetworkConnected()) {
                // Offline, a GET takes any cached copy whatever its freshness; other methods, and
                // a GET with no copy, fail with NOT_CONNECTED.
                HttpResponse cached = get ? kurogoUrl.openResponse(true) : null;
                if (cached != null) {
                    deliver(cached);
                } else {
                    fail(KurogoConnectionError.create(KurogoConnectionError.NOT_CONNECTED, null));
                }
                return;
            }
            fetch(urlString);
        } catch (UnknownHostException e) {
            // Unknown hosts get BAD_ADDRESS; any other IOException, body read failures included,
            // becomes CONNECTION_NOT_ESTABLISHED.
            fail(KurogoConnectionError.create(KurogoConnectionError.BAD_ADDRESS, e));
        } catch (IOException e) {
            fail(KurogoConnectionError.create(KurogoConnectionError.CONNECTION_NOT_ESTABLISHED, e));
        }
    }

    private void fetch(String current) throws IOException {
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            // Redirects are handled by the loop, so each hop goes through handler.onRedirect and
            // is sent with the request's own method and headers.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", AppConfig.getUserAgent());
            for (Object name : headers.keySet()) {
                connection.setRequestProperty((String) name, (String) headers.get(name));
            }
            if (webContent) {
                // Pages shown in the web view carry the web view's cookies.
                String cookie = CookieManager.getInstance().getCookie(current);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx response without a Location header is not treated as a redirect; it continues
            // below like a success.
            if (status >= 300 && status < 400 && location != null) {
                String target = new URL(new URL(current), location).toString();
                connection.disconnect();
                if (handler != null) {
                    handler.onRedirect(this, current, target);
                }
                current = target;
                continue;
            }
            // Any status of 400 or above ends the request with a KurogoHttpError that carries the
            // URL of this hop, not the original URL.
            if (status >= 400) {
                connection.disconnect();
                fail(new KurogoHttpError(status, current));
                return;
            }
            // Header names are matched without regard to case, as HTTP has them.
            Map responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    responseHeaders.put(entry.getKey(), entry.getValue());
                }
            }
            String contentType = connection.getContentType();
            // A missing Content-Type is taken as text/html; index 0 is the MIME type and index 1
            // the charset, null when absent.
            String[] type = HttpDateUtils.splitContentType(contentType != null ? contentType : "text/html");
            // A response the handler does not accept as text is refused before its body is read.
            if (handler != null && !handler.isTextMimeType(type[0])) {
                connection.disconnect();
                fail(KurogoConnectionError.create(KurogoConnectionError.NOT_TEXT, null));
                return;
            }
            // The body is buffered whole so it can be read twice, once for the cache write and
            // once for the handler.
            byte[] body = readAll(connection.getInputStream());
            connection.disconnect();
            // Only GET bodies are cached, under the URL after redirects, together with the
            // case-insensitive header map.
            if (method.equals("GET")) {
                KurogoUrl.getInstance(current).writeCache(new ByteArrayInputStream(body), responseHeaders, null, null);
            }
            HttpResponse response = new HttpResponse(new ByteArrayInputStream(body), responseHeaders);
            response.statusCode = status;
            response.mimeType = type[0];
            // Without a charset in the Content-Type, the body is declared utf-8.
            response.encoding = type[1] != null ? type[1] : "utf-8";
            // getLastModified gives 0 when the response has no Last-Modified header.
            response.lastModified = connection.getLastModified();
            response.maxAge = HttpDateUtils.parseMaxAge(responseHeaders);
            deliver(response);
            return;
        }
        // Reached only when all 11 attempts answered with a redirect.
        fail(KurogoConnectionError.create(KurogoConnectionError.TOO_MANY_REDIRECTS, null));
    }

    /**
     * Reads until end of stream in 8 KB chunks and closes the stream even when a read throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private void deliver(HttpResponse response) {
        if (handler != null) {
            handler.handleResponse(this, response);
        }
    }

    private void fail(KurogoError error) {
        if (handler != null) {
            handler.onError(error);
        }
    }
}
