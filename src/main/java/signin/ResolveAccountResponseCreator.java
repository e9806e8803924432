/*
 * Rebuilds a ResolveAccountResponse from a parcel by reading safe-parcel fields up to the end
 * position that the header gives. Each field is dispatched on its id: 1 is the version, 2 the
 * ConnectionResult and 3 the Account. Unknown ids are skipped, so extra fields from a writer do
 * not break reading. Fields that are absent keep their defaults of 0 or null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.Account;
import common.ConnectionResult;
import safeparcel.SafeParcelReader;

public final class ResolveAccountResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int headerSize = SafeParcelReader.beginObjectHeader(parcel);
        int version = 0;
        Account account = null;
        ConnectionResult connectionResult = null;

        // headerSize works as an end position: each pass reads one field header and its value, and
        // the loop stops once the read position reaches that end.
        while (parcel.dataPosition() < headerSize) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.readParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    account = SafeParcelReader.readParcelable(parcel, header, Account.CREATOR);
                    break;
                default:
                    // Skipping moves the position past the field's value so the next readHeader
                    // lands on a real header.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.finishObjectHeader(parcel, headerSize);
        return new ResolveAccountResponse(version, connectionResult, account);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountResponse[size];
    }
}
