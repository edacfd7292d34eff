// Stand-in for Google Play services' location services entry point: a the API to add to a client,
// b the fused location API, c the geofencing API. Both hand on to the device's
// android.location.LocationManager.
package unnamed;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;

/**
 * Three static instances, each created once when the class loads and shared by all callers.
 */
public final class yi {
    public static final qd a = new qd(Collections.<Scope>emptyList());
    public static final FusedLocationApi b = new FusedLocationApi();
    public static final ye c = new ye();
}
