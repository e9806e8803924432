/*
 * Parcelable Result holding a list of scope strings and an account name, written as safe-parcel
 * fields 1 and 2. SignInCallbacksStub reads one for transaction code 9.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import api.Result;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import java.util.List;

public final class ScopesResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<ScopesResult> CREATOR = new ScopesResultCreator();
    private final List<String> scopes;
    private final String accountName;

    public ScopesResult(List<String> scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override
    public final Status getStatus() {
        // Only the account name decides the status: any non-null name gives Status.n and null
        // gives Status.r. The scopes play no part, so an empty scope list with a name still yields
        // Status.n.
        return this.accountName != null ? Status.n : Status.r;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeStringList(out, 1, this.scopes, false);
        SafeParcelWriter.writeString(out, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
