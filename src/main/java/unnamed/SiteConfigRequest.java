/*
 * Request for the "siteconfig" endpoint: parseResponse passes the "theme" field of the top-level
 * object to SiteTheme and skips everything else, then returns true; progress and the result go
 * straight to the optional callback.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;

final class SiteConfigRequest extends SiteRequest {
    final Site siteManager;
    private ApiCallback callback;

    public SiteConfigRequest(Site site, Site requestSite, ApiCallback callback) {
        super(requestSite, "siteconfig");
        this.siteManager = site;
        this.callback = callback;
    }

    @Override
    public final Object parseResponse(JsonParser parser)
            throws IOException {
        // Only a top-level "theme" key is read, with false as loadTheme's second argument, and
        // other keys are skipped with their children. If the first token is not an object its
        // children are skipped, and the result is still true.
        if (parser.nextToken() == JsonToken.START_OBJECT)
            while (parser.nextToken() != JsonToken.END_OBJECT)
                if (parser.getCurrentName().equals("theme"))
                    SiteTheme.getInstance().loadTheme(parser, false);
                else
                    parser.skipChildren();
        else
            parser.skipChildren();
        return Boolean.valueOf(true);
    }

    @Override
    public final void passThroughProgress(ApiRequest request, String url, String path) {
        // With a null callback, progress and results are dropped.
        if (this.callback != null)
            this.callback.passThroughProgress(request, url, path);
    }

    @Override
    public final void onResult(Object result, KurogoError error) {
        if (this.callback != null)
            this.callback.onResult(result, error);
    }
}
