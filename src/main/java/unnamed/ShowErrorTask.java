/*
 * Runnable that replaces the base client's view content with the error's HTML, loaded as UTF-8
 * text/html on the UI thread.
 */
package unnamed;

import com.welbemex.kurogo.core.error.KurogoError;

final class ShowErrorTask implements Runnable {
    final BaseWebViewClient client;
    final KurogoError error;

    ShowErrorTask(BaseWebViewClient client, KurogoError error) {
        this.client = client;
        this.error = error;
    }

    @Override
    public final void run() {
        client.webView.loadData(error.getHtml(), "text/html", "utf-8");
    }
}
