/*
 * Passes one value from page script to the pending JsValueCallback.
 */
package unnamed;

import com.welbemex.kurogo.core.webview.KgouiWebView;

/**
 * Receives a value from Javascript code running in a KgouiWebView and
 * passes it to the pending callback.
 */
public final class ValueBridge {
    public ValueBridge(KgouiWebView webView, String jsName) {
        this.webView = webView;
        this.name = jsName;
    }

    /**
     * Called from Javascript code with the value.
     */
    @android.webkit.JavascriptInterface
    public final void onValue(String arg) {
        // Each callback receives at most one value: it is cleared after use, and a value that
        // arrives with no callback set is dropped.
        if (callback != null) {
            callback.onResult(arg);
            callback = null;
        }
    }

    /**
     * Drops a query still waiting for its value, which the page now shown will not send.
     */
    public final void flush() {
        callback = null;
    }

    public JsValueCallback callback;
    public final KgouiWebView webView;
    public final String name;
}
