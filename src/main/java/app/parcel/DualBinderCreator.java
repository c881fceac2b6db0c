package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcelutil.ParcelReader;

public final class DualBinderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int beginHeader = ParcelReader.beginHeader(parcel);
        boolean enabled = false;
        IBinder bridgeBinder = null;
        IBinder binder = null;
        // Fields may come in any order; unknown ids are skipped, and absent fields keep their
        // false and null defaults.
        while (parcel.dataPosition() < beginHeader) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    enabled = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 2:
                    bridgeBinder = ParcelReader.readBinder(parcel, fieldHeader);
                    break;
                case 3:
                    binder = ParcelReader.readBinder(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
                    break;
            }
        }
        ParcelReader.endHeader(parcel, beginHeader);
        // The constructor takes the bridge binder (field 2) before the plain binder (field 3);
        // swapping them would wrap the wrong binder.
        return new DualBinderParcel(enabled, bridgeBinder, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DualBinderParcel[size];
    }
}
