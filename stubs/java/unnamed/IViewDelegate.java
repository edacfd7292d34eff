// Stand-in for the Google Maps binder interface of a map's view (see MapFragmentDelegate).
package unnamed;

import android.os.IInterface;

public interface IViewDelegate extends IInterface {
}
