/*
 * Runnable that loads fetched text into the base client's view with the response's MIME type and
 * encoding, resolving relative links against baseUrl and recording it as the history URL.
 */
package unnamed;

final class LoadHtmlTask implements Runnable {
    final BaseWebViewClient client;
    final String html;
    final HttpResponse response;

    LoadHtmlTask(BaseWebViewClient client, String html, HttpResponse response) {
        this.client = client;
        this.html = html;
        this.response = response;
    }

    @Override
    public final void run() {
        client.webView.loadDataWithBaseURL(client.baseUrl, html,
                response.mimeType, response.encoding, client.baseUrl);
    }
}
