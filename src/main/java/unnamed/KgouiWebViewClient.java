/*
 * Extends the base fetch flow: each response is split into page HTML and a JSON block enclosed in
 * KUROGO_API_JSON marker comments. The HTML is rendered through RenderHtmlTask. The JSON is parsed
 * into ResponseMetadata, whose hashes go to the current Site and whose result goes to the
 * activity's response handler. A redirect either opens the target URL, when the navigation parent
 * changes, or only updates the current URL. The activity and view are read through weak
 * references, and the callbacks that post UI work first check that the activity still exists.
 */
package unnamed;

import android.app.Activity;

import com.welbemex.kurogo.core.activity.ErrorActivity;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.webview.KgouiWebView;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;
import com.welbemex.kurogo.core.webview.ShowSiteTitleTask;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays the loaded content in a KgouiWebView and passes the Kurogo API
 * metadata embedded in the response to the activity.
 */
public final class KgouiWebViewClient extends BaseWebViewClient {

    /**
     * Pages containing an element with class kgoui_video_player are
     * rendered with a hardware layer, all other pages with a software layer.
     */
    private static final Pattern videoPlayerPattern = Pattern.compile("class=\".*kgoui_video_player.*\"");

    public KgouiWebViewClient(KgouiWebViewActivity activity, KgouiWebView webView, String url) {
        super(activity, webView, url);
        activityRef = new WeakReference<KgouiWebViewActivity>(activity);
        viewRef = new WeakReference<KgouiWebView>(webView);
    }

    /**
     * Read by RenderHtmlTask and ShowErrorPageTask to reach the view.
     */
    final WeakReference viewRef;
    private final WeakReference activityRef; // avoid leak of reference to Activity

    @Override
    public final String handleResponse(HttpRequest request, HttpResponse response) {
        String data = StringUtils.readStream(response.data);
        KgouiWebViewActivity kgoActivity = (KgouiWebViewActivity) activityRef.get();

        // With no activity the response is dropped and null is returned instead of the data.
        if (kgoActivity == null) {
            Logger.warn("KurogoActivity", "KgouiWebView parent activity not found, response will not be processed");
            return null;
        }

        // The marker pair is found from the end: first the last end marker, then the last start
        // marker before it. Example: "<p>a</p>" followed by the start marker, "{}", a newline and
        // the end marker yields JSON "{}" and HTML "<p>a</p>".
        int endMarkerIndex = data.lastIndexOf("\nKUROGO_API_JSON_END -->");
        int startMarkerIndex = -1;
        if (endMarkerIndex != -1) {
            startMarkerIndex = data.lastIndexOf("<!-- KUROGO_API_JSON_START\n", endMarkerIndex);
        }

        String rawJsonResponseString = null;
        String processedDataString;
        if (startMarkerIndex != -1) {
            // 27 and 24 are the lengths of the start and end marker strings, so the JSON excludes
            // both markers and the HTML keeps everything before the start and after the end.
            rawJsonResponseString = data.substring(startMarkerIndex + 27, endMarkerIndex);
            processedDataString = data.substring(0, startMarkerIndex) + data.substring(endMarkerIndex + 24);
        } else {
            processedDataString = data;
        }

        Matcher matcher = videoPlayerPattern.matcher(processedDataString);
        // A match must fall within one line, since . does not match a line break. For example,
        // class="row kgoui_video_player" matches and switches the page to a hardware layer.
        boolean useSoftwareLayer = !matcher.find();

        kgoActivity.runOnUiThread(new RenderHtmlTask(this, useSoftwareLayer, processedDataString, response, kgoActivity));

        if (rawJsonResponseString != null) {
            ResponseMetadata metadata = new ResponseMetadata();
            // Parsing uses the activity's parse callback; the stateHash and deployHash are then
            // pushed to the current site when there is one.
            metadata.parse(rawJsonResponseString, kgoActivity.getParseCallback());

            Site currentSite = Site.getCurrent();
            if (currentSite != null) {
                currentSite.setStateHash(metadata.stateHash, this);
                currentSite.setDeployHash(metadata.deployHash, this);
            }

            kgoActivity.getResponseHandler().onResult(metadata.result, metadata.error);
        } else if (Site.getCurrent().legacy) {
            // Only responses without a JSON block get here; for a legacy site the title is then
            // shown on the UI thread.
            kgoActivity.runOnUiThread(new ShowSiteTitleTask(kgoActivity));
        }

        // The caller receives the unstripped data, markers included, not the rendered HTML.
        return data;
    }

    @Override
    public final void fetch() {
        super.fetch();
    }

    @Override
    public final void onRedirect(HttpRequest request, String fromUrl, String toUrl) {
        super.onRedirect(request, fromUrl, toUrl);

        KgouiWebViewActivity kgoActivity = (KgouiWebViewActivity) activityRef.get();
        if (kgoActivity == null) {
            return;
        }
        KurogoUrl fromKgoUrl = KurogoUrl.getInstance(fromUrl);
        KurogoUrl toKgoUrl = KurogoUrl.getInstance(toUrl);

        // Example: going from parent null or "a" to parent "b" opens the target; going from "a" to
        // "a", or to a URL with no parent, only records toUrl as current.
        if (toKgoUrl.getNavigationParent() != null &&
                (fromKgoUrl.getNavigationParent() == null ||
                !toKgoUrl.getNavigationParent().equals(fromKgoUrl.getNavigationParent()))) {
            // The navigation parent changed: open the target URL.
            kgoActivity.runOnUiThread(new OpenUrlTask(this, toKgoUrl, kgoActivity));

        } else {
            // No new navigation parent: just update the current URL.
            kgoActivity.setCurrentUrl(toUrl);
        }
    }

    @Override
    public final void onError(KurogoError error) {
        Activity kgoActivity = (Activity) activityRef.get();

        // Errors that ErrorActivity has a page for launch that activity; all others show the error
        // HTML in the view, but only while the activity still exists.
        if (ErrorActivity.hasErrorPage(error)) {
            ErrorActivity.launch(kgoActivity, error);
        } else if (kgoActivity != null) {
            kgoActivity.runOnUiThread(new ShowErrorPageTask(this, error));
        }
    }
}
