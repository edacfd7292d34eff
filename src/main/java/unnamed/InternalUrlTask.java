/*
 * Runnable that passes a kgobridge URI to the activity's handleInternalUrl, so
 * shouldInterceptRequest can move that work onto the UI thread.
 */
package unnamed;

import android.net.Uri;

final class InternalUrlTask implements Runnable {
    final KgouiWebViewDelegate client;
    final Uri uri;

    InternalUrlTask(KgouiWebViewDelegate client, Uri uri) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public final void run() {
        client.activity.handleInternalUrl(uri);
    }
}
