/*
 * Parcelable reply to an account resolution, holding a version code, a ConnectionResult and an
 * Account. writeToParcel stores them as safe-parcel fields 1, 2 and 3.
 * ResolveAccountResponseCreator reads back the same ids, so the two classes must change together.
 * SignInCallbacksStub decodes this type for transaction code 8 and passes it to onResolveAccount.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.Account;
import common.ConnectionResult;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class ResolveAccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();
    final int versionCode;
    private final ConnectionResult connectionResult;
    private final Account account;

    /**
     * Package-private, so instances are built by the creator in this package when a parcel is
     * read.
     */
    ResolveAccountResponse(int versionCode, ConnectionResult connectionResult, Account account) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.account = account;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final Account getAccount() {
        return this.account;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
