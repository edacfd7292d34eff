// Stand-in for the Google Play services fused location listener: a(Location) gets each fix.
package unnamed;

import android.location.Location;

/**
 * A single callback method that takes a Location.
 */
public interface yh {
    void a(Location location);
}
