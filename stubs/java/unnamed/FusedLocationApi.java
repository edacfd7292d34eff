// Stand-in for the Google Play services fused location API (yi.b). The device is the host's
// android.location.LocationManager: a(client) gives the newest last known fix of its enabled
// providers, a(client, request, listener) hands on every enabled provider's fixes to the listener
// as the request asks (fastest interval, smallest displacement, number of fixes, expiry), and
// a(client, listener) stops that.
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationApi {
    private final Map<yh, Relay> relays = new HashMap<>();

    public Location a(qh client) {
        LocationManager manager = ((qu) client).locationManager();
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    public void a(qh client, LocationRequest request, yh listener) {
        a(client, listener);
        LocationManager manager = ((qu) client).locationManager();
        Relay relay = new Relay(manager, request, listener);
        synchronized (this.relays) {
            this.relays.put(listener, relay);
        }
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                manager.requestLocationUpdates(provider, request.d, request.h, relay, Looper.getMainLooper());
        }
    }

    public void a(qh client, yh listener) {
        Relay relay;
        synchronized (this.relays) {
            relay = this.relays.remove(listener);
        }
        if (relay != null)
            relay.manager.removeUpdates(relay);
    }

    private final class Relay implements LocationListener {
        final LocationManager manager;
        final LocationRequest request;
        final yh listener;
        int delivered;

        Relay(LocationManager manager, LocationRequest request, yh listener) {
            this.manager = manager;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (SystemClock.elapsedRealtime() > this.request.f) {
                stop();
                return;
            }
            if (++this.delivered >= this.request.g)
                stop();
            this.listener.a(location);
        }

        private void stop() {
            synchronized (relays) {
                if (relays.get(this.listener) == this)
                    relays.remove(this.listener);
            }
            this.manager.removeUpdates(this);
        }
    }
}
