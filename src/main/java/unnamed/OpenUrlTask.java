/*
 * Runnable that opens a KurogoUrl for the given activity on the UI thread; the client posts it
 * when a redirect changes the navigation parent.
 */
package unnamed;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

final class OpenUrlTask implements Runnable {
    final KgouiWebViewClient client;
    final KurogoUrl url;
    final KgouiWebViewActivity activity;

    OpenUrlTask(KgouiWebViewClient client, KurogoUrl url, KgouiWebViewActivity activity) {
        this.client = client;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public final void run() {
        url.open(activity);
    }
}
