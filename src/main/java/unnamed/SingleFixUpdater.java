/*
 * Asks for one fix and gives up after 15 seconds: the fix or the timeout delivers the last
 * location to a waiting site, and stopping hands control back to periodic updates through
 * startLocationUpdates.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;

final class SingleFixUpdater extends PeriodicLocationUpdater {
    private SingleFixUpdater(LocationTracker locationTracker) {
        super(locationTracker, (byte) 0);
    }

    SingleFixUpdater(LocationTracker locationTracker, byte b) {
        this(locationTracker);
    }

    @Override
    protected final LocationRequest createRequest() {
        LocationRequest request = super.createRequest();
        request.g = 1;
        long now = SystemClock.elapsedRealtime();
        // expire after 30 seconds without overflowing
        if (30000L > Long.MAX_VALUE - now) {
            request.f = Long.MAX_VALUE;
        } else {
            request.f = (now + 30000L);
        }
        if (request.f < 0L)
            request.f = 0L;
        return request;
    }

    @Override
    public final void a(Location location) {
        // Stores the fix and delivers it to any pending site, then stops. stop() keeps the
        // timeout from delivering a second time.
        tracker.setLastLocation(location);
        tracker.deliverLastLocation();
        stop();
    }

    @Override
    protected final void startUpdates() {
        super.startUpdates();
        // new Handler() binds to the calling thread's looper; the timeout checks running, so it
        // does nothing once a fix has already stopped the updater.
        new Handler().postDelayed(new SingleFixTimeoutRunnable(this), 15000L);
    }

    @Override
    protected final void stopUpdates() {
        // Each stop, by fix or by timeout, calls startLocationUpdates, which does nothing unless
        // geolocation is required.
        super.stopUpdates();
        LocationTracker.startLocationUpdates();
    }
}
