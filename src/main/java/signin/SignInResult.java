/*
 * Parcelable Result holding a version code, a status code and an optional result Intent, written
 * as safe-parcel fields 1 to 3. The public no-argument constructor gives version 2, status 0 and
 * no intent, which reports Status.n. SignInCallbacksStub reads one for transaction code 3,
 * together with a ConnectionResult.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import api.Result;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class SignInResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
    private int statusCode;
    private Intent resultIntent;
    final int versionCode;

    public SignInResult() {
        this(2, 0, null);
    }

    SignInResult(int versionCode, int statusCode, Intent resultIntent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resultIntent = resultIntent;
    }

    @Override
    public final Status getStatus() {
        // Only 0 gives Status.n; any other code, for example 7 or -1, gives Status.r.
        return this.statusCode == 0 ? Status.n : Status.r;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.versionCode);
        SafeParcelWriter.writeInt(out, 2, this.statusCode);
        // The intent may be null, as with the no-argument constructor.
        SafeParcelWriter.writeParcelable(out, 3, this.resultIntent, flags, false);
        SafeParcelWriter.finishObjectHeader(out, header);
    }
}
