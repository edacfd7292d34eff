/*
 * Steers the page loads of a KgouiWebView. shouldOverrideUrlLoading routes bridge, native,
 * tel/mailto/sms and site-switch URLs, and otherwise decides whether the WebView loads a URL
 * itself or the URL is reopened through KurogoUrl. The script callbacks from JsInterface record
 * the request method, GET form submits and the last clicked link, and that decision reads them.
 * shouldInterceptRequest serves cached responses or starts prefetches, depending on the activity's
 * navigation state. onPageFinished clears pendingNavigation and resets the method, injects the
 * interceptor script, schedules a cache clear and syncs cookies.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.webview.KgouiWebView;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A WebViewClient that provides callbacks that a WebView calls
 * in reaction to events like resource loading, page loading, error, etc.
 */
public final class KgouiWebViewDelegate extends WebViewClient implements SubmitListener {
    KgouiWebViewActivity activity;
    /**
     * Method of the last intercepted submit; isPost tests it, and onPageFinished resets it to GET.
     */
    private String requestMethod;
    /**
     * While true, shouldOverrideUrlLoading returns false at once. It is set when a load is left to
     * the WebView or rendered by RenderHtmlTask, and cleared in onPageFinished.
     */
    public boolean pendingNavigation;
    /**
     * Set by a GET form submit and consumed by the next URL that reaches the navigation check in
     * shouldOverrideUrlLoading.
     */
    private boolean formNavigation;
    /**
     * URL of the last clicked link; only onLinkClick changes it, so a later load of that same URL
     * still counts as a new page navigation.
     */
    private String lastLinkUrl;

    public KgouiWebViewDelegate(KgouiWebViewActivity activity) {
        this.requestMethod = "GET";
        this.pendingNavigation = false;
        this.activity = activity;
        this.formNavigation = false;
        this.lastLinkUrl = null;
    }

    /**
     * Synchronized like the submit callbacks, which JsInterface invokes from a background thread,
     * so it sees their latest requestMethod.
     */
    private synchronized boolean isPost() {
        // The comparison ignores case: "post" and "POST" both count.
        return requestMethod.toUpperCase().equals("POST");
    }

    /**
     * Called when an ajax submit is intercepted; records its request method.
     */
    @Override
    public final synchronized void onAjaxSubmit(AjaxSubmit event) {
        requestMethod = event.url;
    }

    /**
     * Called when a form submit is intercepted; records its request method
     * and marks a GET submit as a new page navigation.
     */
    @Override
    public final synchronized void onFormSubmit(FormSubmit event) {
        requestMethod = event.method;
        // Only a GET submit marks a new page navigation; a POST is caught later through isPost.
        if (requestMethod.toUpperCase().equals("GET")) {
            formNavigation = true;
        }
    }

    /**
     * Called when a link is clicked, with the clicked link's URL.
     */
    @Override
    public final synchronized void onLinkClick(String linkUrl) {
        lastLinkUrl = linkUrl;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Reset here, so the next load starts as a GET with no pending navigation.
        pendingNavigation = false;
        requestMethod = "GET";
        activity.onActivityReady();
        KgouiWebViewActivity kurogoActivity = activity;
        kurogoActivity.pageLoaded = true;
        if (kurogoActivity.pullToRefreshLayout.a()) {
            kurogoActivity.pullToRefreshLayout.setRefreshComplete();
        }
        kurogoActivity.bottomBarEnabled = true;
        if (view instanceof KgouiWebView) {
            KgouiWebView kgoView = (KgouiWebView) view;
            kgoView.hideAddressBarIfNeeded();
            // The script is read from resources only on the first finished page, then cached in
            // the static field.
            if (JsInterface.interceptorScript == null) {
                Resources res = KurogoApplication.getInstance().getResources();
                InputStream in = res.openRawResource(R.raw.post_interceptor);
                JsInterface.interceptorScript = StringUtils.readStream(in);
            }

            // Injected after every page load, because script run in one document does not carry
            // over to the next.
            kgoView.runJavascript(JsInterface.interceptorScript);
        }

        TaskScheduler.schedule(new CacheClearTask(this), 30000);
        // Flushes the WebView's in-memory cookies to persistent storage.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favIcon) {
        // A site-switch URL stops this load. Otherwise, for a non-POST load, a URL that differs
        // from the activity's request URL becomes the current URL.
        if (KurogoUrl.handleSiteSwitch(url, activity)) {
            view.stopLoading();
        } else if (!isPost()) {
            String requestUrl = activity.request.url;
            if (requestUrl != null && !url.equals(requestUrl)) {
                activity.setCurrentUrl(url);
            }
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
        Uri url = Uri.parse(urlString);

        // shouldInterceptRequest runs off the UI thread, so a bridge URL is posted to the UI
        // thread and answered with an empty HTML body, which keeps the WebView from requesting it.
        if (url.getScheme().equals("kgobridge")) {
            activity.runOnUiThread(new InternalUrlTask(this, url));
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
        } else {
            KurogoUrl kgoUrl = KurogoUrl.getInstance(urlString);
            int type = activity.resolveState(kgoUrl);

            // Nothing is served here in offline state or for external and api URLs; the final null
            // lets the WebView load them itself.
            if (type != NavigationType.OFFLINE &&
                    !kgoUrl.type.equals("external") &&
                    !kgoUrl.type.equals("api")) {
                try {
                    // Online, a GET request is scheduled as a prefetch with no delay, but null is
                    // still returned, so the WebView also loads the page directly.
                    if (type == NavigationType.ONLINE) {
                        HttpRequest request = new HttpRequest(new URL(urlString));
                        if (kgoUrl.type.equals("web")) {
                            request.webContent = true;
                        }

                        if (request.method.equals("GET")) { // only prefetch for GET
                            TaskScheduler.schedule(new RequestTask(request), 0);
                        }
                    } else if (type == NavigationType.FRESH || type == NavigationType.OFFLINE_CACHED) {
                        // Use cached URL.
                        HttpResponse response = kgoUrl.openResponse(true);
                        // Fresh or offline-cached: the stored response is returned with its MIME
                        // type and encoding; when there is none, the WebView loads normally.
                        if (response != null) {
                            return new WebResourceResponse(
                                    response.mimeType, response.encoding, response.data);
                        }
                    }
                } catch (IOException e) {
                    // fall through: the WebView loads the URL itself
                }
            }
        }

        // Null tells the WebView to perform the request itself.
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // While a navigation is pending, let the WebView load the URL itself.
        if (pendingNavigation) return false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // A URL without a scheme is left to the WebView and marks a navigation as pending.
        if (scheme == null) {
            pendingNavigation = true;
            return false;
        } else if (scheme.equals("kgobridge")) {
            // A bridge URL is handled natively and never loaded.
            activity.handleInternalUrl(uri);
            return true; // we don't want to fetch the URL
        } else if (scheme.equals("kgonative") && uri.getHost().equals("resetserver")) {
            Site.switchToRootSite(activity);
            return true;
        } else if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms")) {
            IntentUtils.launchExternalIntent(activity, url);
            return true;
        }
        else if (KurogoUrl.handleSiteSwitch(url, activity)) {
            return true;
        }

        // A GET form submit or a click on this very link marks a new page navigation.
        boolean isNewPageNavigation = formNavigation ||
                lastLinkUrl != null && url.equals(lastLinkUrl);
        // Cleared only here, so a URL returned by an earlier branch leaves the form flag set for
        // the next URL.
        formNavigation = false;

        KurogoUrl kurogoUrl = KurogoUrl.getInstance(url);

        // A POST load goes to the WebView unchanged and marks a navigation as pending.
        if (isPost()) {
            pendingNavigation = true;
            return false;
        }

        // Taken when the URL is not a new page navigation, or when it equals the current request
        // URL directly or by KurogoUrl.sameUrl; the URL is then reopened under the current
        // navigation parent.
        if (!isNewPageNavigation ||
                url.equals(activity.request.url) ||
                KurogoUrl.sameUrl(url, activity.request.url)) {
            pendingNavigation = true;

            String targetParent = kurogoUrl.getNavigationParent();
            String sourceParent = activity.request.getNavigationParent();

            // Keep the current navigation parent when the target URL has none.
            if (targetParent == null) {
                // Example: a target with no parent, reached from a page whose parent is "p", gets
                // _kgourl_navigationparent=p added before it opens; when neither side has a
                // parent, the WebView loads it itself.
                if (sourceParent == null) {
                    return false;
                } else {
                    targetParent = sourceParent;
                    kurogoUrl.params.put("_kgourl_navigationparent", targetParent);
                }
            }

            kurogoUrl.open(activity);
            return true;
        } else {
            // The user has navigated from a link or form submit.
            if (KurogoUrl.isOpenableInApp(url)) {
                // A URL openable in the app goes to launchUrlIntent, and its result decides
                // whether the WebView also loads it; any other URL opens through KurogoUrl.
                return IntentUtils.launchUrlIntent(activity, url);
            } else {
                kurogoUrl.open(activity);
                return true;
            }
        }
    }
}
