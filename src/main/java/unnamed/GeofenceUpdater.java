/*
 * Keeps one geofence around the last saved fix after stopLocationUpdates starts it. startUpdates
 * fills a yd from tracker.lastLocation, builds a zzpk and a GeofencingRequest from it, and passes
 * that with a PendingIntent for GeofenceTransitionsIntentService to yi.c.a; stopUpdates passes the
 * same PendingIntent to yi.c.a. When a transition arrives, onGeofenceTransition reads the newest
 * fix, and a(Location) stores it, posts a hello, then stops and restarts so the fence is rebuilt
 * around the new point. start and stop come from LocationUpdater, whose running flag keeps
 * repeated calls from doing anything.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzpk;
import com.google.android.gms.location.GeofencingRequest;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.site.GeofenceTransitionsIntentService;

public final class GeofenceUpdater extends LocationUpdater implements qq {
    /**
     * Created on first use and reused, so stopUpdates passes the same PendingIntent object that
     * startUpdates passed.
     */
    private PendingIntent pendingIntent;

    private PendingIntent getPendingIntent() {
        if (this.pendingIntent == null) {
            KurogoApplication application = KurogoApplication.getInstance();
            Intent serviceIntent = new Intent(application, GeofenceTransitionsIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this
            // intent and updates its extras instead of making a new one.
            this.pendingIntent = PendingIntent.getService(application, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return this.pendingIntent;
    }

    @Override
    public final void a(Location location) {
        super.a(location);
        // The superclass has already stored the fix and posted the hello; stop then start makes
        // startUpdates run again with the new lastLocation, since start does nothing while running
        // is still true.
        stop();
        start();
    }

    @Override
    public final void a(qp result) {
        new StringBuilder("onResult ").append(((Status) result).toString());
    }

    /**
     * Requires tracker and its lastLocation to be non-null.
     */
    @Override
    protected final void startUpdates() {
        ye geofencingApi = yi.c;
        qh apiClient = tracker.getGoogleApiClient();
        yd geofenceBuilder = new yd();
        geofenceBuilder.a = "LastLocationGeofence";
        double latitude = tracker.lastLocation.getLatitude();
        double longitude = tracker.lastLocation.getLongitude();
        // Any value other than -1 in d lets the region check below pass.
        geofenceBuilder.d = 1;
        geofenceBuilder.e = latitude;
        geofenceBuilder.f = longitude;
        geofenceBuilder.g = 500.0F;
        // The geofence never expires.
        geofenceBuilder.c = -1L;
        // Mask 3 has bit 0x4 clear, so the dwelling check below needs no loitering delay.
        geofenceBuilder.b = 3;
        if (geofenceBuilder.a == null)
            throw new IllegalArgumentException("Request ID not set.");
        if (geofenceBuilder.b == 0)
            throw new IllegalArgumentException("Transitions types not set.");
        if ((geofenceBuilder.b & 0x4) != 0) {
            int loiteringDelay = geofenceBuilder.i;
            if (loiteringDelay < 0)
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
        }
        // Long.MIN_VALUE marks an unset expiration; the -1 set above passes.
        if (geofenceBuilder.c == Long.MIN_VALUE)
            throw new IllegalArgumentException("Expiration not set.");
        if (geofenceBuilder.d == -1)
            throw new IllegalArgumentException("Geofence region not set.");
        if (geofenceBuilder.h < 0)
            throw new IllegalArgumentException("Notification responsiveness should be nonnegative.");
        zzpk geofence = new zzpk(geofenceBuilder.a, geofenceBuilder.b, geofenceBuilder.e, geofenceBuilder.f, geofenceBuilder.g, geofenceBuilder.c, geofenceBuilder.h, geofenceBuilder.i);
        yg requestBuilder = new yg();
        td.a(geofence, "geofence can't be null.");
        td.b(geofence instanceof zzpk, "Geofence must be created using Geofence.Builder.");
        requestBuilder.a.add(geofence);
        requestBuilder.b = 1;
        td.b(!requestBuilder.a.isEmpty(), "No geofence has been added to this request.");
        geofencingApi.a(apiClient, new GeofencingRequest(requestBuilder.a, requestBuilder.b, (byte) 0), getPendingIntent()).a(this);
    }

    @Override
    protected final void stopUpdates() {
        // Uses the cached PendingIntent from getPendingIntent, so it is the same object passed
        // when the fence was set up.
        yi.c.a(tracker.getGoogleApiClient(), getPendingIntent()).a(this);
    }

    protected GeofenceUpdater(LocationTracker tracker) {
        super(tracker, (byte) 0);
    }

    /**
     * An exit means the device left the fence around the last fix: the newest fix is taken as the
     * new last fix, sent with a hello, and the fence is centred on it.
     */
    public final void onGeofenceTransition(java.util.ArrayList geofences) {
        Location location = yi.b.a(tracker.getGoogleApiClient());
        // With no location returned nothing is called, and the fence is left as it was.
        if (location != null)
            a(location);
    }
}
