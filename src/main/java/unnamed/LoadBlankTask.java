/*
 * Runnable that replaces the view's content with an empty HTML page, keeping baseUrl as both base
 * and history URL.
 */
package unnamed;

final class LoadBlankTask implements Runnable {
    final BaseWebViewClient client;

    LoadBlankTask(BaseWebViewClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.webView.loadDataWithBaseURL(client.baseUrl, "",
                "text/html", "UTF-8", client.baseUrl);
    }
}
