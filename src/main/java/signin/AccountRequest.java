/*
 * Parcelable sign-in request carrying a version code and an AccountRef, written as safe-parcel
 * fields 1 and 2. SignInServiceProxy.requestSignIn puts it first in the transaction, and CREATOR
 * reads it back on the other side.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.AccountRef;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    final AccountRef account;
    final int versionCode;

    AccountRequest(int versionCode, AccountRef account) {
        this.versionCode = versionCode;
        this.account = account;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The value returned here must be handed to finishObjectHeader, so every field is written
        // between those two calls.
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(out, 2, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
