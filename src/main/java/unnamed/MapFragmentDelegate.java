/*
 * Declares the calls a map fragment delegate accepts: fragment lifecycle steps, map access either
 * directly or through a callback, and the delegate's view. Each call may throw RemoteException.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface MapFragmentDelegate extends IInterface {
    IMapDelegate getMap() throws RemoteException;

    void getMapAsync(IMapCallback callback) throws RemoteException;

    void onCreate(Bundle savedInstanceState) throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle outState) throws RemoteException;

    void onPause() throws RemoteException;

    void onDestroy() throws RemoteException;

    void onLowMemory() throws RemoteException;

    IViewDelegate getView() throws RemoteException;
}
