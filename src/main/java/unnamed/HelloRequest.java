/*
 * Parses a hello JSON response, applies it to a Site, then hands the outcome to the callbacks that
 * Site.requestHello queued. parseResponse stores the app URL, the root (base) URL, the version and
 * the home URL. It also registers notification modules with PushNotificationManager, adds asset
 * URLs to AssetCache and reads the continuous-geolocation capability. onResult clears the loading
 * flag that requestHello set. It then either answers a location-required error itself or saves the
 * site and passes the result to every queued callback, which also receive progress updates.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

final class HelloRequest extends SiteRequest {
    /**
     * Site that the parsed values are written to, and whose pendingCallbacks and loading flag this
     * request drives.
     */
    final Site site;

    /**
     * site receives the parsed values, while requestSite is the site the request is built for,
     * with "hello" as the controller; Site.requestHello passes the same site for both.
     */
    public HelloRequest(Site site, Site requestSite) {
        super(requestSite, "hello");
        this.site = site;
    }

    /**
     * Form built by Site.requestForUrl for a URL that contains the hello path.
     */
    public HelloRequest(Site site, String url) {
        super(url);
        this.site = site;
    }

    /**
     * Returns Boolean true once the stream is read. An IOException ends parsing early and skips
     * the steps after the loop; this includes the MalformedURLException that setBaseUrl throws for
     * a bad rootURL.
     */
    public final Object parseResponse(JsonParser jp) throws IOException {
        // The home URL is held until the whole object is read because setBaseUrl resets the site's
        // home URL whenever the base changes, so a rootURL appearing after homeURL would otherwise
        // wipe it.
        String homeUrl = null;
        boolean isRootServerSwitched = false;
        JsonToken token = jp.nextToken();
        // A top-level value that is not an object sets nothing, but the home URL and navigation
        // steps below still run and true is returned.
        if (token == JsonToken.START_OBJECT) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                final String currentName = jp.getCurrentName();
                if (currentName.equals("appURL")) {
                    this.site.appUrl = JsonStrings.readStringValue(jp);
                } else if (currentName.equals("rootURL")) {
                    String rootUrl = JsonStrings.readStringValue(jp);
                    // A null or empty rootURL leaves the base URL as it is. The trailing slash is
                    // removed so that ".../site/" and a stored ".../site" compare equal, and
                    // setBaseUrl returns true only when the trimmed URL differs from the stored
                    // one.
                    if (rootUrl != null && rootUrl.length() > 0) {
                        rootUrl = StringUtils.trimTrailing(rootUrl, "/");
                        isRootServerSwitched = this.site.setBaseUrl(rootUrl);
                    }
                } else if (currentName.equals("homeURL")) {
                    homeUrl = JsonStrings.readStringValue(jp);
                } else if (currentName.equals("version")) {
                    this.site.setVersion(JsonStrings.readStringValue(jp));
                } else if (currentName.equals("modules")) {
                    // A modules value that is not an array is skipped whole.
                    if (jp.nextToken() != JsonToken.START_ARRAY) {
                        jp.skipChildren();
                    } else {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            JsonToken currentToken = jp.getCurrentToken();
                            if (currentToken == JsonToken.START_OBJECT) {
                                String id = null;
                                String parentId = null;

                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String nextCurrentName = jp.getCurrentName();
                                    if (nextCurrentName.equals("parentId")) {
                                        parentId = JsonStrings.readStringValue(jp);
                                    } else if (nextCurrentName.equals("id")) {
                                        id = JsonStrings.readStringValue(jp);
                                    } else if (nextCurrentName.equals("payload")) {
                                        if (jp.nextToken() != JsonToken.START_OBJECT) {
                                            jp.skipChildren();
                                        } else {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                // Only the url field of each asset object is read,
                                                // and each url is added to AssetCache. Any other
                                                // value is skipped whole.
                                                String payloadName = jp.getCurrentName();
                                                // nextToken is called before the name test, so the
                                                // parser sits on the value's first token, and
                                                // skipChildren drops an object or array whole or
                                                // does nothing for a scalar.
                                                if (jp.nextToken() != JsonToken.START_ARRAY || !payloadName.equals("assets")) {
                                                    jp.skipChildren();
                                                } else {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                if (jp.getCurrentName().equals("url")) {
                                                                    AssetCache.add(JsonStrings.readStringValue(jp));
                                                                } else {
                                                                    // Moves onto the field's value before skipping it.
                                                                    jp.nextToken();
                                                                    jp.skipChildren();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Any other value is skipped whole.
                                        jp.nextToken();
                                        jp.skipChildren();
                                    }
                                }

                                // A module is acted on only when parentId is present and id is
                                // non-empty; parentId may be empty. Other parent ids are ignored.
                                if (parentId != null && id != null && id.length() > 0) {

                                    if (parentId.equals("modo_notifications")) {
                                        // Registration runs on the main thread: it is posted when
                                        // parsing on another thread and called directly otherwise.
                                        // id is copied to a final local because it is reassigned
                                        // in the loop and the Runnable must capture a final
                                        // variable.
                                        if (Looper.myLooper() != Looper.getMainLooper()) {
                                            final String notificationId = id;
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                public final void run() {
                                                    PushNotificationManager.getInstance().register(new NotificationRegistration(notificationId));
                                                }
                                            });
                                        } else {
                                            PushNotificationManager.getInstance().register(new NotificationRegistration(id));
                                        }
                                    } else if (parentId.equals("modo_native_log")) {
                                        // nothing to register
                                    }
                                }
                            }
                        }
                    }
                } else if (currentName.equals("capabilities")) {
                    // A value that is not an object is skipped whole, and so is a capability
                    // other than continuous-geolocation. Only true turns that one on.
                    if (jp.nextToken() != JsonToken.START_OBJECT) {
                        jp.skipChildren();
                    } else {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            if (jp.getCurrentName().equals("continuous-geolocation")) {
                                // nextBooleanValue moves onto the value and returns null for
                                // anything but a JSON boolean, so a present value of false, null
                                // or a number turns the setting off; an absent key leaves it
                                // unchanged.
                                boolean intervalEnabled = Boolean.TRUE.equals(jp.nextBooleanValue());
                                LocationTracker.setGeolocationRequired(intervalEnabled);
                            } else {
                                jp.nextToken();
                            }
                            // Both branches leave the parser on the value's first token, so this
                            // one call skips an object or array value and does nothing for a
                            // scalar.
                            jp.skipChildren();
                        }
                    }
                } else {
                    jp.skipChildren();
                }
            }
        }

        if (homeUrl != null && homeUrl.length() > 0) {
            this.site.setHomeUrl(homeUrl);
        }

        // Runs after the home URL is stored, so the new home is in place when navigateHome is
        // called.
        if (isRootServerSwitched) {
            KurogoApplication.getInstance().navigateHome(true);
        }

        return true;
    }

    /**
     * Forwards progress to each callback queued by Site.requestHello.
     */
    public final void passThroughProgress(ApiRequest request, String url, String path) {
        Iterator iterator = this.site.pendingCallbacks.iterator();

        while (iterator.hasNext()) {
            ApiCallback callback = (ApiCallback) iterator.next();
            callback.passThroughProgress(request, url, path);
        }
    }

    public final void onResult(Object result, final KurogoError error) {
        // loading is cleared before any listener or callback runs, whatever the outcome.
        this.site.loading = false;
        if (error != null) {
            // this error is answered by turning on geolocation and requesting a location
            if (error.code == KurogoConnectionError.LOCATION_REQUIRED) {
                // Listeners are called from a copy of the set, so one may add or remove listeners
                // while being notified.
                Iterator iterator = ((HashSet) Site.errorListeners.clone()).iterator();

                while (iterator.hasNext()) {
                    ErrorCallback callback = (ErrorCallback) iterator.next();
                    callback.onError(error);
                }

                LocationTracker.setGeolocationRequired(true);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public final void run() {
                        LocationTracker.getInstance().requestLocation(HelloRequest.this.site);
                    }
                });
                // The early return skips the queued callbacks and leaves pendingCallbacks
                // untouched, so a later hello answers them; because loading is already false, the
                // next requestHello sends one.
                this.site.save();
                return;
            }
        } else {
            // Only a successful hello saves here; any other error skips the save but still reaches
            // the callbacks below with error set.
            this.site.save();
        }
        Iterator iterator = this.site.pendingCallbacks.iterator();
        while (iterator.hasNext()) {
            ApiCallback callback = (ApiCallback) iterator.next();
            callback.onResult(result, error);
        }
        // The list is replaced after dispatch, so each queued callback is called once per hello.
        this.site.pendingCallbacks = new ArrayList();
    }
}
