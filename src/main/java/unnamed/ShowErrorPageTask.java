/*
 * Runnable that marks the client's KgouiWebView load as finished, then loads the error's HTML into
 * it as UTF-8 text/html.
 */
package unnamed;

import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.webview.KgouiWebView;

final class ShowErrorPageTask implements Runnable {
    final KgouiWebViewClient client;
    final KurogoError error;

    ShowErrorPageTask(KgouiWebViewClient client, KurogoError error) {
        this.client = client;
        this.error = error;
    }

    @Override
    public final void run() {
        KgouiWebView view = (KgouiWebView) client.viewRef.get();
        KgouiWebView.markLoadFinished(view);
        view.loadData(error.getHtml(), "text/html", "utf-8");
    }
}
