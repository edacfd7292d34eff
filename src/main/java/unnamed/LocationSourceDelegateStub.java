/*
 * Receives Binder transactions for a location-source delegate and hands them to activate and
 * deactivate, which a subclass supplies. Transaction 1 carries a listener binder and transaction 2
 * carries nothing. Each checks the interface token, calls the method, then writes an empty success
 * reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LocationSourceDelegateStub extends Binder implements ILocationSourceDelegate
{
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
        // Descriptor queries get the interface name back with no token check.
        case IBinder.INTERFACE_TRANSACTION:
            reply.writeString("com.google.android.gms.maps.internal.ILocationSourceDelegate");
            return true;
        case 1:
            // enforceInterface throws if the caller wrote a different token, so nothing is read
            // from a mismatched parcel.
            data.enforceInterface("com.google.android.gms.maps.internal.ILocationSourceDelegate");
            IBinder binder = data.readStrongBinder();
            OnLocationChangeListener listener;
            if (binder == null)
            {
                // A null binder becomes a null listener passed to activate.
                listener = null;
            }
            else
            {
                // Use the local implementation if the binder lives in this process, otherwise wrap it in a proxy
                IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
                listener = local instanceof OnLocationChangeListener ? (OnLocationChangeListener) local : new OnLocationChangeListenerProxy(binder);
            }
            activate(listener);
            reply.writeNoException();
            return true;
        case 2:
            data.enforceInterface("com.google.android.gms.maps.internal.ILocationSourceDelegate");
            deactivate();
            reply.writeNoException();
            return true;
        }
        // Unknown codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
