/*
 * Timeout for a single fix: if the updater is still running when it fires, the waiting site gets
 * the tracker's current last fix and the updater stops.
 */
package unnamed;

final class SingleFixTimeoutRunnable
        implements Runnable {
    final SingleFixUpdater owner;

    SingleFixTimeoutRunnable(SingleFixUpdater updater) {
        this.owner = updater;
    }

    @Override
    public final void run() {
        if (this.owner.running) {
            this.owner.tracker.deliverLastLocation();
            this.owner.stop();
        }
    }
}
