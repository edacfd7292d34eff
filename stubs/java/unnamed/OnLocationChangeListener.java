// Stand-in for the Google Maps binder interface that a location source reports fixes to.
package unnamed;

import android.os.IInterface;

public interface OnLocationChangeListener extends IInterface {
}
