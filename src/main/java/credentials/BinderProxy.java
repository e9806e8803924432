/*
 * Base class for client-side binder proxies. Subclasses get a request parcel already stamped with
 * the interface descriptor, write their arguments into it, and send it with transactAndCheck.
 */
package credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Flags 0 makes the call wait for the reply, and readException rethrows any exception the
     * service wrote. Both parcels are recycled afterwards, so callers must not touch request
     * again.
     */
    protected final void transactAndCheck(int txCode, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            remote.transact(txCode, request, response, 0);
            response.readException();
        } finally {
            request.recycle();
            response.recycle();
        }
    }
}
