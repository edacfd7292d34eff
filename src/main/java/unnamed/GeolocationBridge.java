/*
 * Reads the location kept by the shared LocationTracker, and when none is kept, asks the tracker's
 * client for one and stores that back into the tracker. It then answers the page's status
 * callback, either with a JSON value built from the fix or with a localized timeout error. There
 * is no retry and no waiting for a new fix: the answer is sent right away from whatever location
 * is at hand.
 */
package unnamed;

import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;

import com.welbemex.kurogo.core.error.KurogoNavigationError;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers kgobridge://geolocation with the current location kept by LocationTracker, as
 * {"latitude", "longitude", "accuracy", "altitude", "timestamp"} (accuracy and altitude only when
 * the fix has them; timestamp in milliseconds), or with an error when no fix can be had.
 */
public final class GeolocationBridge extends Bridge {
    protected GeolocationBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
    }

    @Override
    public final void execute() {
        LocationTracker tracker = LocationTracker.getInstance();
        // A fix kept from earlier tracking is used as it is; its age is not checked.
        Location location = tracker.lastLocation;
        if (location == null && tracker.getGoogleApiClient().d()) {
            // No fix kept yet: ask the location service for its last one.
            location = yi.b.a(tracker.getGoogleApiClient());
            // A non-null fix stored here is found in lastLocation by the next call, which then
            // skips the request.
            tracker.setLastLocation(location);
        }

        if (location == null) {
            Resources res = activity.getResources();
            KurogoNavigationError error = new KurogoNavigationError(
                    res.getString(StringResources.error_location_timeout),
                    res.getString(StringResources.error_location_timeout_detail));
            // The value is null on this path, the error carries both the title and the detail
            // string, and the method returns before any JSON is built.
            activity.sendNativeCallback(statusCallback, null, error);
            return;
        }

        JSONObject value = new JSONObject();
        // A JSONException is only logged, and the keys put before it are still sent in the answer
        // below.
        try {
            value.put("latitude", location.getLatitude());
            value.put("longitude", location.getLongitude());
            if (location.hasAccuracy()) {
                value.put("accuracy", location.getAccuracy());
            }
            if (location.hasAltitude()) {
                value.put("altitude", location.getAltitude());
            }
            value.put("timestamp", location.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.sendNativeCallback(statusCallback, value, null);
    }
}
