// Stand-in for Google Play services' geofencing request builder: a the geofences, b the initial
// trigger.
package unnamed;

import com.google.android.gms.internal.zzpk;

import java.util.ArrayList;

/**
 * Plain holder with a mutable list a and an int field b, and no behavior.
 */
public final class yg {
    public final ArrayList<zzpk> a = new ArrayList<>();
    public int b;
}
