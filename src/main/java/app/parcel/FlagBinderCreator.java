package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcelutil.ParcelReader;

public final class FlagBinderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int beginHeader = ParcelReader.beginHeader(parcel);
        // Fields absent from the parcel stay false and null.
        boolean enabled = false;
        IBinder binder = null;
        // Reads fields until the end position from the header; order does not matter, and unknown
        // ids are skipped so extra fields from a newer writer do not break reading.
        while (parcel.dataPosition() < beginHeader) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(fieldHeader);
            if (fieldId == 1) {
                enabled = ParcelReader.readBoolean(parcel, fieldHeader);
            } else if (fieldId != 2) {
                ParcelReader.skipField(parcel, fieldHeader);
            } else {
                binder = ParcelReader.readBinder(parcel, fieldHeader);
            }
        }
        ParcelReader.endHeader(parcel, beginHeader);
        return new FlagBinderParcel(enabled, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FlagBinderParcel[size];
    }
}
