/*
 * Answers an unmatched bridge call with a KurogoNavigationError whose detail text includes the
 * requested URI.
 */
package unnamed;

import android.content.res.Resources;
import android.net.Uri;

import com.welbemex.kurogo.core.error.KurogoNavigationError;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

/**
 * Handles the case where an unknown bridge has been requested.
 */
public final class UnsupportedBridge extends Bridge {
    private Uri uri;

    protected UnsupportedBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
        uri = bridgeUrl;
    }

    @Override
    public final void execute() {
        Resources res = activity.getResources();
        String details = String.format(res.getString(R.string.error_unsupported_bridge_detail),
                uri.toString());
        KurogoNavigationError error = new KurogoNavigationError(
                res.getString(R.string.error_unsupported_bridge), details
        );

        // The error goes back under the call's statusCallback with a null result; when no valid
        // callback id was given, it is sent under 0.
        activity.sendNativeCallback(statusCallback, null, error);
    }
}
