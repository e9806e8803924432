/*
 * Binder stub for the sign-in callbacks interface. handleTransaction decodes the arguments for
 * each known transaction code and writes a no-exception reply. Codes 3, 4, 6, 7, 8 and 9 are
 * handled, and only code 8 calls a handler: it passes its ResolveAccountResponse to
 * onResolveAccount, which subclasses supply through SignInCallbacks. Any other code returns false
 * and writes nothing.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import binder.BinderStub;
import binder.ParcelUtil;
import common.ConnectionResult;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            case 3: {
                // Arguments must be read in the order the caller wrote them: here a
                // ConnectionResult and then a SignInResult, or the parcel position would go out of
                // step.
                ConnectionResult connectionResult = ParcelUtil.readParcelable(in, ConnectionResult.CREATOR);
                SignInResult signInResult = ParcelUtil.readParcelable(in, SignInResult.CREATOR);
                out.writeNoException();
                return true;
            }
            // Codes 4 and 6 share one layout, a single Status.
            case 4:
            case 6:
                Status status = ParcelUtil.readParcelable(in, Status.CREATOR);
                out.writeNoException();
                return true;
            case 7:
                // Code 7 carries a Status followed by a GoogleSignInAccount, read in that order.
                Status statusParam = ParcelUtil.readParcelable(in, Status.CREATOR);
                GoogleSignInAccount accountParam = ParcelUtil.readParcelable(in, GoogleSignInAccount.CREATOR);
                out.writeNoException();
                return true;
            case 8:
                ResolveAccountResponse response = ParcelUtil.readParcelable(in, ResolveAccountResponse.CREATOR);
                this.onResolveAccount(response);
                out.writeNoException();
                return true;
            case 9:
                ScopesResult result = ParcelUtil.readParcelable(in, ScopesResult.CREATOR);
                out.writeNoException();
                return true;
            // Nothing is read or replied for an unknown code; false reports it as unhandled.
            default:
                return false;
        }
    }
}
