/*
 * Reads a FlagBinderParcel back from a SafeParcel-encoded Parcel, matching
 * FlagBinderParcel.writeToParcel. Field 1 is the flag, field 2 is the binder, and any other id is
 * skipped. Fields missing from the stream leave false and null.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlagBinderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int beginHeader = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        IBinder binder = null;
        // beginHeader is the end offset returned by validateObjectHeader; ensureAtEnd then throws
        // if reading did not stop exactly there.
        while (parcel.dataPosition() < beginHeader) {
            int fieldHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(fieldHeader);
            if (fieldId == 1) {
                enabled = SafeParcelReader.readBoolean(parcel, fieldHeader);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, fieldHeader);
            } else {
                binder = SafeParcelReader.readIBinder(parcel, fieldHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, beginHeader);
        return new FlagBinderParcel(enabled, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FlagBinderParcel[size];
    }
}
