/*
 * Keeps one NotificationRegistration per backend base URL and one GCM registration id, and sends
 * the id to every backend once it exists. register stores the backend, then either sends at once
 * or runs setupGcm. setupGcm checks the sender id, the API level and the Google services framework
 * package, then either asks GcmHelper for a new id or calls registerAll with the stored one. As a
 * SiteCallback, onSiteRefreshing unregisters each backend with the stored device id and pass key
 * and then empties the map. All of this state lives in the lazily created singleton.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * A singleton class to handle registration and unregistration with GCM server and the backend.
 *
 * Backend registration is in NotificationRegistration
 *
 */

public final class PushNotificationManager implements SiteCallback {
    
    // Singleton methods and fields
    
    private static PushNotificationManager instance = null;        // Singleton instance
    
    // Returns the singleton instance. 
    // Registers itself as a SiteCallback on creation
    public static PushNotificationManager getInstance() {
        // Created lazily on first use. The site listener is added once, together with creation.
        if (instance == null) {
            instance = new PushNotificationManager();
            Site.addSiteListener(instance);
        } 
        return instance;
    }
    
    // Members
    
    private HashMap registrations = 
        new HashMap();                                      // Maps URLs to NotificationRegistrations
    /**
     * Null or empty means no GCM id is known yet, so register takes the setupGcm path.
     */
    public String registrationId = null;                    // GCM registration ID

    public final void register(NotificationRegistration r) {
        // Only the first registration for a base URL is stored. The passed one is still sent to
        // the backend below.
        if (!registrations.containsKey(r.baseUrl)) {
            registrations.put(r.baseUrl, r);
        }

        // With no GCM id yet, setupGcm is run. It calls registerAll only when an id is already
        // stored.
        if (registrationId == null || registrationId.length() <= 0) {
            // If there is no registration ID, then need to register immediately
            setupGcm();
        } else {
            // With an id known, only the passed registration is contacted, using the application
            // instance as its context.
            r.register(KurogoApplication.getInstance(), registrationId);
        }
    }
    
    /**
     * Sends the current registrationId to every stored backend.
     */
    public final void registerAll(Context c) {
        // Walks the stored map, so a registration that was not stored because its base URL was
        // already present is not contacted here; the first one stored is.
        for (Iterator it = registrations.values().iterator(); it.hasNext();) {
            NotificationRegistration nr = (NotificationRegistration)it.next();
            // Uses the context passed in, not the application instance.
            nr.register(c, registrationId);
        }
    }
    
    // Unregisters server-side from push notifications
    @Override
    public final void onSiteRefreshing(boolean useLocationParams) {

        // When true and a registration is stored, every stored backend is sent an unregister,
        // then the map is emptied. Otherwise nothing happens.
        if (useLocationParams && !registrations.isEmpty()) {

            KurogoApplication c = KurogoApplication.getInstance();
            // The device id and pass key are shared prefs, removed on the first pass, so they are
            // read once for every registration.
            String deviceId = NotificationRegistration.getDeviceId();
            String passKey = NotificationRegistration.getPassKey();

            // Iterate over each registration and unregister
            for (Iterator it = registrations.values().iterator(); it.hasNext();) {
                NotificationRegistration r = (NotificationRegistration)it.next();
                
                // Unregister
                boolean shouldRegister = !deviceId.equals("") && !passKey.equals("");
                
                // Both stored values must be non-empty; otherwise this backend is sent nothing,
                // but it is still dropped by the clear below.
                if (shouldRegister) {
                    Site site = Site.getCurrent();
                    // Later passes remove the prefs again; the local copies read before the loop
                    // are what get sent.
                    site.removePref("notifications.device_id");
                    site.removePref("notifications.pass_key");
                    
                    // Same platform, app_id and mode params as registration, plus the stored
                    // credentials.
                    HashMap params = NotificationRegistration.buildParams(c);
                    
                    ArrayList id = new ArrayList();
                    id.add(deviceId);
                    // Param values are lists, so each single value is wrapped in an ArrayList.
                    params.put("device_id", id);
                    
                    ArrayList key = new ArrayList();
                    key.add(passKey);
                    params.put("pass_key", key);
                    
                    ApiRequest request = new ApiRequest(r.baseUrl, "unregister");
                    request.params = params;
                    // NullResponseHandler returns Boolean.TRUE for any JSON value, so an answer of
                    // any shape that parses counts as success.
                    request.parser = new NullResponseHandler();
                    request.callback = new ApiCallback() {

                        // Progress reports are ignored.
                        @Override
                        public final void passThroughProgress(ApiRequest loader, String url,
                                String path) {
                        }

                        @Override
                        public final void onResult(Object result, KurogoError error) {
                            // Any result other than Boolean true is logged, with or without an
                            // error.
                            if (!(result instanceof Boolean && (Boolean)result)) {
                                Logger.warn("KurogoNotifications", 
                                        "Unexpected response when unregistering push notifications");
                            }
                        }
                        
                    };
                    // Nothing waits on the answer; the loop and the clear below go on once execute
                    // returns.
                    request.execute();
                }
                
            }
            // After this, setupGcm does nothing until register is called again.
            registrations.clear();
        }
    }
    
    public final void setupGcm() {
        // Nothing happens until at least one backend has been registered.
        if (registrations.size() != 0) {

            KurogoApplication c = KurogoApplication.getInstance();
            
            // Check if registration is possible
            
            String sender = AppConfig.getConfig("GCM_SENDER_ID");
            // Without a sender id, notifications stay off for this run.
            if (sender == null || sender.length() == 0) {
                Logger.warn("KurogoNotifications", "Sender ID for messaging is not set! Notifications will not be available");
                return;
            }

            try {
                
                // Check android version
                int sdkVersion = android.os.Build.VERSION.SDK_INT;
                // Both the API level check and the package check end in the one warning and return
                // below.
                if (sdkVersion < android.os.Build.VERSION_CODES.FROYO) throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + sdkVersion + ")");
                
                PackageManager pm = c.getPackageManager();

                // check if com.google.android.gsf is available
                try {
                    // Only whether the package is present matters; the returned info is discarded.
                    pm.getPackageInfo("com.google.android.gsf", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
                }
                
            } catch (UnsupportedOperationException e) {

                Logger.warn("KurogoNotifications", "Notifications not supported on this device!");
                
                return;
            }
            
            // Initialization comes before every other GcmHelper call below.
            GcmHelper.initialize(c);
            
            // An empty id means this device is not registered with GCM. The equals call below
            // needs a non-null value.
            registrationId = GcmHelper.getRegistrationId(c);
            
            // If we aren't registered to GCM, then register
            
            if (registrationId.equals("")) {
                // The sender is wrapped in a one-element array for GcmHelper.register.
                final String[] senderId = new String[] {
                        sender
                };
            
                // Any old registration is dropped before a new id is requested with the configured
                // sender. registerAll is not called on this path.
                GcmHelper.unregister(c);
                GcmHelper.register(c, senderId);
            
            } else {
                
                // Try to register
                
                registerAll(c);
            }
        }
    }
    
    /* SiteCallback methods */
    
    @Override
    public final void onSiteLoaded(Site site) {
    }
    
    /**
     * The site callbacks do nothing here.
     */
    @Override
    public final void onSiteConfigFetched(Site site) {
    }
    
}
