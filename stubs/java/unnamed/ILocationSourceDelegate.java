// Stand-in for the Google Maps binder interface of a location source: activate(listener),
// deactivate().
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface ILocationSourceDelegate extends IInterface {
    void activate(OnLocationChangeListener listener) throws RemoteException;

    void deactivate() throws RemoteException;
}
