/*
 * Client-side proxy for the sign-in service binder. requestSignIn writes the AccountRequest and
 * then the callbacks binder into a parcel and sends them as transaction code 12. The argument
 * order and the code are both part of the call's layout.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.ParcelUtil;

public final class SignInServiceProxy extends BinderProxy {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(AccountRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel data = this.obtainParcel();
        ParcelUtil.writeParcelable(data, request);
        // The callbacks are sent as a binder object rather than by value, so the service can call
        // back into this process.
        ParcelUtil.writeStrongInterface(data, callbacks);
        this.transact(12, data);
    }
}
