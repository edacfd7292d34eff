/*
 * Parses a kgobridge URL into its path, its query parameters and a numeric status callback id, and
 * create picks the subclass from the host and path. Callers run the result through execute;
 * onNewIntent is an empty hook that subclasses may override. Any host or path that is not listed,
 * including a null host, yields an UnsupportedBridge, so create never returns null.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import java.util.HashMap;
import java.util.List;

/**
 * A Bridge provides a way for the web view to call native code,
 * via the kgobridge scheme.
 */
public abstract class Bridge {
    protected final KgouiWebViewActivity activity;
    protected final int statusCallback;
    protected final String path;
    /**
     * Maps each query key to a List of its values, as returned by IntentUtils.parseQuery; read
     * through getParam.
     */
    protected final HashMap params;

    protected Bridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        path = bridgeUrl.getPath();
        params = IntentUtils.parseQuery(bridgeUrl.getEncodedQuery());
        // A missing or non-numeric statusCallback answers under 0.
        String callback = getParam("statusCallback");
        // The whole string must be at most nine digits with an optional minus, which keeps
        // Integer.valueOf within int range: "42" gives 42 and "-7" gives -7, while "1234567890" or
        // "4a" give 0.
        statusCallback = callback != null && callback.matches("-?\\d{1,9}") ? Integer.valueOf(callback) : 0;
        this.activity = activity;
    }

    public abstract void execute();

    public void onNewIntent(Intent intent) {}

    public final int getStatusCallback() {
        return statusCallback;
    }

    protected final String getParam(String key) {
        List param = (List) params.get(key);
        // Returns the first value stored for the key, or null when the key is absent or its list
        // is empty.
        if (param == null || param.size() <= 0) return null;
        return (String) param.get(0);
    }

    public static Bridge create(Uri bridgeUrl, KgouiWebViewActivity activity) {
        Bridge bridge = null;
        String host = bridgeUrl.getHost();
        // A null host falls through to the UnsupportedBridge fallback below.
        if (host == null) {
        } else if (host.equals("geolocation")) {
            bridge = new GeolocationBridge(bridgeUrl, activity);
        } else if (host.equals("dialog")) {
            String path = bridgeUrl.getPath();
            // Under dialog only /share (ShareBridge) and /alert or /action (DialogBridge) match; a
            // null or any other path stays unmatched.
            if (path == null) {
            } else if (path.equals("/share")) {
                bridge = new ShareBridge(bridgeUrl, activity);
            } else if (path.equals("/alert") || path.equals("/action")) {
                bridge = new DialogBridge(bridgeUrl, activity);
            }
        } else if (host.equals("people")) {
            String path = bridgeUrl.getPath();
            if (path != null && path.equals("/add")) {
                bridge = new PeopleBridge(bridgeUrl, activity);
            }
        } else if (host.equals("calendar")) {
            String path = bridgeUrl.getPath();
            if (path != null && path.equals("/add")) {
                bridge = new CalendarBridge(bridgeUrl, activity);
            }
        }
        // Fallback for every unmatched host or path, so callers always get a bridge to execute.
        if (bridge == null) {
            bridge = new UnsupportedBridge(bridgeUrl, activity);
        }
        return bridge;
    }
}
