/*
 * Holds a flag and one raw binder and writes them as SafeParcel fields 1 and 2, which
 * FlagBinderCreator reads back. The binder is stored as received and is only passed to oi.k6 when
 * getBinderInterface is called.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.oi;
import com.google.android.gms.internal.ads.pi;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class FlagBinderParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FlagBinderParcel> CREATOR = new FlagBinderCreator();
    private final IBinder binder;
    private final boolean enabled;

    FlagBinderParcel(boolean enabled, IBinder iBinder) {
        this.enabled = enabled;
        this.binder = iBinder;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public final pi getBinderInterface() {
        if (this.binder == null) {
            // A missing field 2 returns here without calling oi.k6.
            return null;
        }
        return oi.k6(this.binder);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int beginHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeBoolean(dest, 1, isEnabled());
        // With writeNull set to false, a null binder is left out of the stream instead of being
        // written as an empty field.
        SafeParcelWriter.writeIBinder(dest, 2, binder, false);
        SafeParcelWriter.finishObjectHeader(dest, beginHeader);
    }
}
