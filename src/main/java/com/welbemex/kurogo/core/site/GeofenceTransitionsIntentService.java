/*
 * Receives geofence transition intents from Google Play services location, rebuilds the event from
 * the intent's extras, and forwards exit transitions to the app's geofence tracker. The error
 * code, transition type, triggering geofence list and triggering location are read into a
 * GeofenceEvent. When no error code is present and LocationTracker holds a geofenceTracker, only
 * GEOFENCE_TRANSITION_EXIT events are passed on, with their geofences.
 */
package com.welbemex.kurogo.core.site;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.internal.zzpk;

import java.util.ArrayList;

import unnamed.LocationTracker;
import unnamed.GeofenceEvent;

public class GeofenceTransitionsIntentService extends IntentService {

    public GeofenceTransitionsIntentService() {
        // Names the IntentService worker thread. onHandleIntent runs on that background thread,
        // one intent at a time.
        super("geofence-transitions-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read the geofencing event from the intent extras
        GeofenceEvent geofenceTransition = null;
        ArrayList triggeringGeofences = null;
        if (intent != null) {
            int errorCode = intent.getIntExtra("gms_error_code", -1);
            int transitionExtra = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only 1, 2 and 4, the Geofence ENTER, EXIT and DWELL constants, are kept. Any other
            // value, such as 8, or a missing extra becomes -1.
            int transitionType = transitionExtra != -1 && (transitionExtra == 1 || transitionExtra == 2 || transitionExtra == 4) ? transitionExtra : -1;
            // A missing list extra leaves triggeringGeofences null in the event.
            ArrayList serializedGeofences = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            if (serializedGeofences != null) {
                triggeringGeofences = new ArrayList<>(serializedGeofences.size());
                // Each byte array entry is converted by zzpk.a and added in the same order as the
                // serialized list.
                for (byte[] bytes : (ArrayList<byte[]>) serializedGeofences) {
                    triggeringGeofences.add(zzpk.a(bytes));
                }
            }
            Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            geofenceTransition = new GeofenceEvent(errorCode, transitionType, triggeringGeofences, triggeringLocation);
        }
        LocationTracker tracker = LocationTracker.getInstance();

        // -1 is the default when the error extra is absent, so any other value skips forwarding
        // entirely.
        if (geofenceTransition.errorCode != -1) {
            new StringBuilder("Geofence error ").append(geofenceTransition.errorCode);
        } else {
            // Without a geofenceTracker on the tracker singleton, the transition is dropped.
            if (tracker.geofenceTracker != null) {
                if (geofenceTransition.transitionType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT) {
                    tracker.geofenceTracker.onGeofenceTransition(geofenceTransition.triggeringGeofences);
                }
            }
        }
    }

}
