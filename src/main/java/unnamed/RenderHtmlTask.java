/*
 * Runnable that renders the stripped response HTML in the client's KgouiWebView on the UI thread.
 */
package unnamed;

import android.view.View;

import com.welbemex.kurogo.core.webview.KgouiWebView;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

final class RenderHtmlTask implements Runnable {
    final KgouiWebViewClient client;
    final boolean useSoftwareLayer;
    final String html;
    final HttpResponse response;
    final KgouiWebViewActivity activity;

    RenderHtmlTask(KgouiWebViewClient client, boolean useSoftwareLayer, String html,
            HttpResponse response, KgouiWebViewActivity activity) {
        this.client = client;
        this.useSoftwareLayer = useSoftwareLayer;
        this.html = html;
        this.response = response;
        this.activity = activity;
    }

    @Override
    public final void run() {
        KgouiWebView webView = (KgouiWebView) client.viewRef.get();
        // Software layer, unless the page matched the video player pattern, in which case it gets
        // a hardware layer.
        webView.setLayerType(useSoftwareLayer ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE, null);
        webView.loadDataWithBaseURL(client.baseUrl, html,
                response.mimeType, response.encoding, client.baseUrl);
        // Set after the load starts, so the delegate's shouldOverrideUrlLoading returns false at
        // once until onPageFinished clears it.
        activity.webViewClient.pendingNavigation = true;
        KgouiWebView.markAddressBarHidePending(webView);
    }
}
