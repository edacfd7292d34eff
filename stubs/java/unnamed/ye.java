// Stand-in for the Google Play services geofencing API (yi.c). It watches the device's fixes from
// android.location.LocationManager while fences are registered; when a fix takes the device into
// or out of a circular fence (distance to the centre within the radius or not), it sends the
// fence's PendingIntent with the transition, the fence (as bytes, see zzpk) and the triggering fix,
// as the geofencing service does. The newest last known fix sets a new fence's first state.
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzpk;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Iterator;

public final class ye {
    private final ArrayList<Fence> fences = new ArrayList<>();
    private LocationManager manager;
    private Context context;
    private Monitor monitor;

    /**
     * Fences here never expire and there is no limit on their number, while the geofencing service
     * drops expired fences and fails a request that would take an app past 100 active fences.
     */
    public synchronized PendingStatus a(qh client, GeofencingRequest request, PendingIntent intent) {
        this.context = ((qu) client).context;
        this.manager = ((qu) client).locationManager();
        Location current = yi.b.a(client);
        for (zzpk geofence : request.geofences) {
            removeWhere(geofence.requestId, null);
            Fence fence = new Fence(geofence, intent, request.initialTrigger);
            this.fences.add(fence);
            if (current != null)
                update(fence, current);
        }
        if (this.monitor == null && !this.fences.isEmpty()) {
            this.monitor = new Monitor();
            for (String provider : this.manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                    this.manager.requestLocationUpdates(provider, 0L, 0.0F, this.monitor, Looper.getMainLooper());
            }
        }
        return new PendingStatus(new Status(0));
    }

    public synchronized PendingStatus a(qh client, PendingIntent intent) {
        removeWhere(null, intent);
        return new PendingStatus(new Status(0));
    }

    private void removeWhere(String requestId, PendingIntent intent) {
        for (Iterator<Fence> it = this.fences.iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.geofence.requestId.equals(requestId) || fence.intent.equals(intent))
                it.remove();
        }
        if (this.fences.isEmpty() && this.monitor != null) {
            this.manager.removeUpdates(this.monitor);
            this.monitor = null;
        }
    }

    private void update(Fence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.geofence.latitude, fence.geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        boolean inside = distance[0] <= fence.geofence.radius;
        Boolean before = fence.inside;
        fence.inside = inside;
        int transition;
        // Only enter and exit are produced here; a dwell transition and the loitering delay are
        // never used, while the geofencing service reports dwelling once that delay has passed
        // inside a fence.
        if (before == null)
            transition = inside && (fence.initialTrigger & Geofence.GEOFENCE_TRANSITION_ENTER) != 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
        else if (before != inside)
            transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        else
            transition = 0;
        if ((fence.geofence.transitionTypes & transition) == 0)
            return;
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(fence.geofence.toBytes());
        Intent event = new Intent();
        event.putExtra("com.google.android.location.intent.extra.transition", transition);
        event.putExtra("com.google.android.location.intent.extra.geofence_list", triggering);
        event.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        try {
            fence.intent.send(this.context, 0, event);
        } catch (PendingIntent.CanceledException e) {
            this.fences.remove(fence);
        }
    }

    private static final class Fence {
        final zzpk geofence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;

        Fence(zzpk geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final class Monitor implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (ye.this) {
                for (Fence fence : new ArrayList<>(fences))
                    update(fence, location);
            }
        }
    }
}
