/*
 * Runs JavaScript in a way that works across API levels and reads single-expression values back
 * through a ValueBridge. It also starts page loads through KgouiWebViewClient and asks the page,
 * once, to hide its address bar. That hide waits for markAddressBarHidePending and the next size
 * change, and only happens when setShouldHideAddressBar has turned on the global switch.
 */
package com.welbemex.kurogo.core.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import unnamed.JsValueCallback;
import unnamed.KgouiWebViewClient;
import unnamed.Logger;
import unnamed.StringUtils;
import unnamed.ValueBridge;

/**
 * WebView that hosts Kurogo web content
 */
public class KgouiWebView extends WebView {
    /**
     * Set by markAddressBarHidePending and checked on every size change.
     */
    private boolean addressBarHidePending = false;
    /**
     * Makes the hide script run at most once per view.
     */
    private boolean addressBarHidden = false;
    // when set, pages are asked to hide their address bar; false is the default
    private static boolean addressBarHideEnabled = false;
    ValueBridge valueBridge;
    boolean loadFinished;

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean markAddressBarHidePending(KgouiWebView kgouiWebView) {
        kgouiWebView.addressBarHidePending = true;
        return true;
    }

    public static boolean markLoadFinished(KgouiWebView kgouiWebView) {
        kgouiWebView.loadFinished = true;
        return true;
    }

    public static void setShouldHideAddressBar(boolean value) {
        addressBarHideEnabled = value;
    }

    public final void hideAddressBarIfNeeded() {
        if (addressBarHideEnabled && !addressBarHidden) {
            addressBarHidden = true;
            runJavascript("kurogo.getPageObject().hideAddressBarIfNeeded();");
        }
    }

    public final void runJavascript(String code) {
        // evaluateJavascript exists only from KitKat; older versions run the code as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript: " + code);
        }
    }

    public final void queryJavascriptValue(String code, JsValueCallback callback) {
        // Without a bridge the callback is never called.
        if ( valueBridge == null ) {
            return;
        }

        ValueBridge bridge = valueBridge;
        String statement = StringUtils.trimChars(code, "\n;");
        // only a single expression may be evaluated; its value is passed back through the bridge
        if (!statement.contains("\n") && !statement.contains(";")) {
            // The bridge holds one callback at a time, so a newer query replaces one that has not
            // been answered.
            bridge.callback = callback;
            bridge.webView.runJavascript("window." + bridge.name + ".onValue(" + statement + ")");
        } else {
            Logger.warn("KurogoWebKit", "Not running multiple javascript statements in query");
            callback.onResult(null);
        }
    }

    public final void loadPageUrl(String url, boolean skipCache) {
        Context context = getContext();
        // Loads only when the view is hosted by KgouiWebViewActivity; in any other context the
        // call does nothing. Each load builds a new KgouiWebViewClient.
        if (context instanceof KgouiWebViewActivity) {
            KgouiWebViewActivity activity = (KgouiWebViewActivity) context;
            KgouiWebViewClient client = new KgouiWebViewClient(activity, this, url);
            client.setSkipCache(skipCache);
            client.fetch();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // The first size change after markAddressBarHidePending triggers the hide, and
        // hideAddressBarIfNeeded itself stops repeats.
        if (addressBarHidePending) {
            hideAddressBarIfNeeded();
        }
    }
}
