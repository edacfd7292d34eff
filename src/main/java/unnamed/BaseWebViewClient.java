/*
 * Fetches the page at baseUrl with an HttpRequest that names this object as its handler, then
 * loads the response text into the WebView. Redirects replace baseUrl, so later loads use the
 * final address as base and history URL. On failure, a NOT_TEXT connection error sends the address
 * to IntentUtils.fetchUrl and blanks the view; any other error shows its HTML in place. All
 * WebView calls are posted through activity.runOnUiThread, since Android requires WebView use on
 * the UI thread.
 */
package unnamed;

import android.webkit.WebView;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads fetched content into a WebView. This is the base class;
 * KgouiWebViewClient is implemented as a subclass of this.
 */
public class BaseWebViewClient implements ResponseHandler {

    protected final ModuleActivity activity;
    protected final WebView webView;
    /**
     * Address that fetch requests and that loaded HTML uses as base and history URL; onRedirect
     * replaces it.
     */
    protected String baseUrl;
    /**
     * Copied onto each request that fetch builds, so setSkipCache must be called before fetch to
     * take effect.
     */
    protected boolean skipCache;

    /**
     * Lookups are exact: a type with parameters such as "text/html; charset=utf-8" is not
     * contained, so isTextMimeType returns false for it.
     */
    public static final Set textMimeTypes;

    public BaseWebViewClient(ModuleActivity activity, WebView webView, String url) {
        this.skipCache = false;
        this.activity = activity;
        this.webView = webView;
        this.baseUrl = url;
    }

    @Override
    public String handleResponse(HttpRequest request, HttpResponse response) {
        // The whole body is read into a string before posting, so the UI task only receives
        // finished text; the same string is returned to the caller.
        String data = StringUtils.readStream(response.data);
        activity.runOnUiThread(new LoadHtmlTask(this, data, response));
        return data;
    }

    public void fetch() {
        // A page loaded as data, such as an error page, has no address to request again.
        if (baseUrl.startsWith("data:")) {
            return;
        }
        try {
            URL url = new URL(baseUrl);
            HttpRequest request = new HttpRequest(url);
            request.handler = this;
            request.skipCache = skipCache;
            // When the activity has a page name, it is sent as the Referer header.
            String referer = activity.getPageName();

            if (referer != null) {
                request.headers.put("Referer", referer);
            }

            request.execute();
        } catch (MalformedURLException e) {
            onError(KurogoConnectionError.create(KurogoConnectionError.BAD_ADDRESS, e));
        } catch (IOException e) {
            onError(KurogoConnectionError.create(KurogoConnectionError.CONNECTION_NOT_ESTABLISHED, e));
        } catch (RequestException e) {
            onError(KurogoConnectionError.create(KurogoConnectionError.BAD_ADDRESS, e));
        }
    }

    @Override
    public void onRedirect(HttpRequest request, String fromUrl, String toUrl) {
        // After a redirect, relative links in the loaded HTML resolve against the target address.
        baseUrl = toUrl;
    }

    @Override
    public void onError(KurogoError error) {
        // For a NOT_TEXT error the current address goes to IntentUtils.fetchUrl and the view is
        // blanked instead of showing an error page.
        if (error.code == KurogoConnectionError.NOT_TEXT && error instanceof KurogoConnectionError) {
            IntentUtils.fetchUrl(activity, baseUrl, null);
            activity.runOnUiThread(new LoadBlankTask(this));
        } else {
            activity.runOnUiThread(new ShowErrorTask(this, error));
        }
    }

    public final void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }

    @Override
    public final boolean isTextMimeType(String mimeType) {
        return textMimeTypes.contains(mimeType);
    }

    static {
        textMimeTypes = new HashSet();
        textMimeTypes.add("application/ecmascript");
        textMimeTypes.add("application/javascript");
        textMimeTypes.add("application/json");
        textMimeTypes.add("text/css");
        textMimeTypes.add("text/ecmascript");
        textMimeTypes.add("text/html");
        textMimeTypes.add("text/javascript");
        textMimeTypes.add("text/plain");
    }
}
