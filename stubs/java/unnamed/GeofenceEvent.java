// Stand-in for Google Play services' geofencing event, as read from a transition intent: error
// code (-1: none), transition type (-1: none), triggering geofences and location.
package unnamed;

import android.location.Location;

import java.util.ArrayList;

public final class GeofenceEvent {
    public final int errorCode;
    public final int transitionType;
    public final ArrayList triggeringGeofences;
    public final Location triggeringLocation;

    public GeofenceEvent(int errorCode, int transitionType, ArrayList triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transitionType = transitionType;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }
}
