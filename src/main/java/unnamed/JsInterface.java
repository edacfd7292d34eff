/*
 * Exposes customSubmit, customAjax and customLinkClick to page script, wraps the arguments of each
 * call and forwards them to the SubmitListener. The WebView invokes these methods on a background
 * thread rather than the UI thread, so the listener must tolerate concurrent calls.
 */
package unnamed;

/**
 * This object is the bridge between JS code and Java code. Its public
 * methods can be called from JS code.
 */
public final class JsInterface {
    private SubmitListener listener;

    public JsInterface(SubmitListener listener) {
        this.listener = listener;
    }

    /**
     * Called from JS code when a form submit is intercepted.
     */
    @android.webkit.JavascriptInterface
    public final void customSubmit(String requestMethod, String formData, String url, String postUrl) {
        listener.onFormSubmit(new FormSubmit(requestMethod, formData,
                url, postUrl));
    }

    /**
     * Called from JS code when an ajax submit is intercepted.
     */
    @android.webkit.JavascriptInterface
    public final void customAjax(String url, String jsonData) {
        listener.onAjaxSubmit(new AjaxSubmit(url, jsonData));
    }

    /**
     * Called from JS code when a link is clicked.
     */
    @android.webkit.JavascriptInterface
    public final void customLinkClick(String linkUrl) {
        listener.onLinkClick(linkUrl);
    }

    /**
     * Interceptor script text, loaded from resources once by the delegate's onPageFinished and
     * reused for every page.
     */
    static String interceptorScript = null;
}
