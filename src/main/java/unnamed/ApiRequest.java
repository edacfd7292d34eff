/*
 * Builds the request url, sends it through HttpRequest with itself as the handler, and turns the
 * answer into a result or an error for the callback. execute adds the params as query parameters,
 * reports progress, then runs the request. handleResponse parses the body with ResponseMetadata.
 */
package unnamed;

import android.net.Uri;

import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to the site's API: {baseUrl}/{module}/{page}.json, or a full URL, with params as name
 * to list of values. The answer's response value goes through parser and the result to callback;
 * the hashes it reports go to the site. refresh skips a fresh cached answer.
 */
public class ApiRequest implements RequestBase, ResponseHandler {
    private final Site site;
    private final String url;
    public HashMap params;
    public ApiCallback callback;
    public ResponseParser parser;
    public boolean refresh;

    public ApiRequest(Site site, String module, String page) {
        this.site = site;
        // With baseUrl b, module "news" and page "index", the url is b/news/index.json.
        this.url = site.baseUrl + "/" + module + "/" + page + ".json";
    }

    /**
     * Uses the site that is current at construction time, so a later site switch does not change
     * this request's target.
     */
    public ApiRequest(String module, String page) {
        this(Site.getCurrent(), module, page);
    }

    public ApiRequest(String url) {
        this.site = Site.getCurrent();
        this.url = url;
    }

    private String getUrl() {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            // Each value in a param's list becomes its own query parameter: params {"id": [1, 2]}
            // give ?id=1&id=2.
            for (Map.Entry entry : (Iterable<Map.Entry>) params.entrySet()) {
                for (Object value : (List) entry.getValue()) {
                    builder.appendQueryParameter((String) entry.getKey(), String.valueOf(value));
                }
            }
        }
        return builder.build().toString();
    }

    public void execute() {
        String requestUrl = getUrl();
        if (callback != null) {
            // Progress gets the full url and also its path alone, such as /news/index.json.
            callback.passThroughProgress(this, requestUrl, Uri.parse(requestUrl).getPath());
        }
        try {
            HttpRequest request = new HttpRequest(new URL(requestUrl));
            request.handler = this;
            request.skipCache = refresh;
            request.execute();
        } catch (MalformedURLException | RequestException e) {
            // A malformed url and a request failure both reach the callback as BAD_ADDRESS, with
            // the exception's message added to the detail.
            onError(KurogoConnectionError.create(KurogoConnectionError.BAD_ADDRESS, e));
        }
    }

    @Override
    public final String handleResponse(HttpRequest request, HttpResponse response) {
        String body = StringUtils.readStream(response.data);
        ResponseMetadata metadata = new ResponseMetadata();
        metadata.parse(body, parser);
        // A body that parses without error but has no response value is treated as coming from a
        // server that is not Kurogo.
        if (metadata.error == null && !metadata.hasResponse) {
            metadata.error = KurogoConnectionError.create(KurogoConnectionError.SERVER_NOT_KUROGO, null);
        }
        // The hashes reach the site before the callback runs.
        if (site != null) {
            site.setStateHash(metadata.stateHash, this);
            site.setDeployHash(metadata.deployHash, this);
        }
        if (callback != null) {
            callback.onResult(metadata.result, metadata.error);
        }
        return body;
    }

    @Override
    public final void onRedirect(HttpRequest request, String fromUrl, String toUrl) {
    }

    @Override
    public final void onError(KurogoError error) {
        if (callback != null) {
            callback.onResult(null, error);
        }
    }

    @Override
    public final boolean isTextMimeType(String mimeType) {
        // Text types are decided by the web view client's shared list of MIME types.
        return BaseWebViewClient.textMimeTypes.contains(mimeType);
    }
}
