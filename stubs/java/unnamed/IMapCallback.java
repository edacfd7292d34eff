// Stand-in for the Google Maps binder interface of the callback that receives a map (see MapFragmentDelegate).
package unnamed;

import android.os.IInterface;

public interface IMapCallback extends IInterface {
}
