/*
 * Rebuilds a DualBinderParcel from a SafeParcel-encoded Parcel, the reverse of
 * DualBinderParcel.writeToParcel. Fields are read by id in whatever order they arrive: 1 is the
 * boolean flag, 2 the binder later turned into a RemoteBridge, and 3 a second raw binder. Any
 * field that is absent keeps false or null.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DualBinderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Despite its name, this holds the end offset of the object, and that offset bounds the
        // loop below.
        int beginHeader = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        IBinder bridgeBinder = null;
        IBinder binder = null;
        while (parcel.dataPosition() < beginHeader) {
            int fieldHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    enabled = SafeParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 2:
                    bridgeBinder = SafeParcelReader.readIBinder(parcel, fieldHeader);
                    break;
                case 3:
                    binder = SafeParcelReader.readIBinder(parcel, fieldHeader);
                    break;
                default:
                    // Unknown ids are skipped, so a writer that adds fields can still be read.
                    SafeParcelReader.skipUnknownField(parcel, fieldHeader);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, beginHeader);
        return new DualBinderParcel(enabled, bridgeBinder, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DualBinderParcel[size];
    }
}
