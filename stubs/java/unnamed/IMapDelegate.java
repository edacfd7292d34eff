// Stand-in for the Google Maps binder interface of a map (see MapFragmentDelegate).
package unnamed;

import android.os.IInterface;

public interface IMapDelegate extends IInterface {
}
