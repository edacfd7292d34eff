/*
 * Registers this device's push token with a backend found under a base URL. register builds a
 * parameter map in which every value is a one-element list (platform, package name, build mode,
 * token, plus the stored device id and pass key when present), then sends an ApiRequest for
 * "register". A reply carrying both device_id and pass_key is saved to the current Site's prefs
 * under the same keys that getDeviceId and getPassKey read, so later registrations send them back.
 */
package unnamed;

import android.content.Context;

import com.welbemex.kurogo.core.error.KurogoError;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

// Deals with backend registration
public final class NotificationRegistration {
    /**
     * Also used as the key in PushNotificationManager's registration map.
     */
    String baseUrl;                         // Base URL for register/unregister requests

    public NotificationRegistration(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    // Hard-coded prefs names
    public static String getDeviceId() {
        // Returns the empty string when nothing has been stored yet, which register treats as no
        // previous id.
        return Site.getCurrent().getPref("notifications.device_id", "");
    }
    public static String getPassKey() {
        return Site.getCurrent().getPref("notifications.pass_key", "");
    }
    
    // Sets up parameters for register/unregister calls
    static HashMap buildParams(Context context) {
        // Raw map of key to list; callers add their own list-valued entries on top of these three.
        HashMap ret = new HashMap();
        
        ArrayList platform = new ArrayList();
        platform.add("android");
        ret.put("platform", platform);
        
        ArrayList app_id = new ArrayList();
        app_id.add(context.getPackageName());
        ret.put("app_id", app_id);
        
        ArrayList mode = new ArrayList();
        // Build mode follows AppConfig.debug, so debug builds register as "debug" and the rest as
        // "release".
        mode.add(AppConfig.debug? 
                "debug" : "release");
        ret.put("mode", mode);
        
        return ret;
    }

    // Registers server side
    final void register(Context c, String gcmDeviceToken) {
        HashMap params = buildParams(c);
        
        ArrayList device_token = new ArrayList();
        device_token.add(gcmDeviceToken);
        params.put("device_token", device_token);
        
        // A device that registered before sends its stored id and pass key along with the new
        // token; both are skipped when empty.
        String oldDeviceId = NotificationRegistration.getDeviceId();
        if (oldDeviceId != null && oldDeviceId.length() > 0) {
            ArrayList device_id = new ArrayList();
            device_id.add(oldDeviceId);
            params.put("device_id", device_id);
        }
        
        String passKey = NotificationRegistration.getPassKey();
        if (passKey != null && passKey.length() > 0) {
            ArrayList pass_key = new ArrayList();
            pass_key.add(passKey);
            params.put("pass_key", pass_key);
        }
        
        // The request is aimed at the "register" endpoint under baseUrl and carries the parameter
        // map built above.
        ApiRequest request = new ApiRequest(baseUrl, "register");
        request.params = params;
        request.parser = new ResponseParser() {

            @Override
            public Object parseResponse(JsonParser parser) throws IOException {
                String deviceId = null;
                String passKey = null;
                
                // Only a top-level object is searched for the two fields; any other value is
                // skipped and the result is false.
                if (parser.nextToken() == JsonToken.START_OBJECT) {
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String k = parser.getCurrentName();
                        if (k.equals("device_id")) {
                            deviceId = JsonStrings.readStringValue(parser);
                        } else if (k.equals("pass_key")) {
                            passKey = JsonStrings.readStringValue(parser);
                        } else {
                            parser.skipChildren();
                        }
                    }
                    
                } else {
                    parser.skipChildren();
                }
                
                // Prefs change only when both fields arrived, so a partial reply never replaces
                // one stored value without the other.
                if (deviceId != null && passKey != null) {
                    Site site = Site.getCurrent();
                    site.putPref("notifications.device_id", deviceId);
                    site.putPref("notifications.pass_key", passKey);
                    return true;
                } else {
                    return false;
                }
            }
            
        };
        
        request.callback = new ApiCallback() {

            @Override
            public void passThroughProgress(ApiRequest loader, String url,
                    String path) {
            }

            @Override
            public void onResult(Object result, KurogoError error) {
                // A warning is logged only when the result is not true and an error object was
                // supplied; a false result without an error is silent.
                if (!(result instanceof Boolean && (Boolean)result) && error != null) {
                    Logger.warn("KurogoNotifications", error.toString());
                }
            }
            
        };
        
        request.execute();
    }
}
