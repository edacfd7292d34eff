/*
 * Runnable that calls LocationTracker.startLocationUpdates; setGeolocationRequired posts it to the
 * main looper.
 */
package unnamed;

final class LocationRefreshRunnable
        implements Runnable {
    @Override
    public final void run() {
        LocationTracker.startLocationUpdates();
    }
}
