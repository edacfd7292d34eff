/*
 * The base for bridges that take their arguments from a JSON object in the _nativeAPI URL
 * parameter, parsed once in the constructor and read through arg.
 */
package unnamed;

import android.net.Uri;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bridge whose values come in the page's _nativeAPI JSON param, as dialog/share's do.
 */
abstract class NativeApiBridge extends Bridge {
    /**
     * Starts empty, so a missing or unparsable parameter leaves every arg null instead of failing.
     */
    protected JSONObject args = new JSONObject();

    protected NativeApiBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
        String json = getParam("_nativeAPI");
        try {
            if (json != null) {
                args = new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected final String arg(String key) {
        // Absent keys and JSON null both give null; other values come back as strings, so 42 gives
        // "42".
        return args.isNull(key) ? null : args.optString(key);
    }
}
