// Stand-in for the Google Maps proxy of a location-change listener living in another process.
package unnamed;

import android.os.IBinder;

public final class OnLocationChangeListenerProxy implements OnLocationChangeListener {
    private final IBinder remote;

    public OnLocationChangeListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
