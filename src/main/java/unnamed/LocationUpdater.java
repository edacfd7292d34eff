/*
 * Base for the location updaters: start and stop call startUpdates and stopUpdates only when the
 * running flag changes, and a(Location) stores each new fix on the tracker and posts a
 * HelloRequestTask for the current Site with its coordinates to the main looper.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

abstract class LocationUpdater implements yh {
    final LocationTracker tracker;
    protected boolean running;

    private LocationUpdater(LocationTracker locationTracker) {
        this.tracker = locationTracker;
        this.running = false;
    }

    /**
     * The byte argument is ignored; subclasses call this constructor.
     */
    LocationUpdater(LocationTracker locationTracker, byte b) {
        this(locationTracker);
    }

    @Override
    public void a(Location location) {
        this.tracker.setLastLocation(location);
        Site site = Site.getCurrent();
        HashMap params = LocationTracker.buildLocationParams(location);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new HelloRequestTask(site, params));
    }

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    protected final void start() {
        if (!this.running) {
            this.running = true;
            startUpdates();
        }
    }

    protected final void stop() {
        if (this.running) {
            this.running = false;
            stopUpdates();
        }
    }
}
