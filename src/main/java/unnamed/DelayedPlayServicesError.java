/*
 * Deferred retry of showPlayServicesError: LocationTracker posts it with a 300 ms delay when no
 * activity is current, and it calls back with the same connection result.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

final class DelayedPlayServicesError implements Runnable {
    final ConnectionResult result;
    final LocationTracker owner;

    DelayedPlayServicesError(LocationTracker locationTracker, ConnectionResult connectionResult) {
        this.owner = locationTracker;
        this.result = connectionResult;
    }

    @Override
    public final void run() {
        this.owner.showPlayServicesError(this.result);
    }
}
