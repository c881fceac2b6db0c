/*
 * Carries a flag and two binders across a Parcel in SafeParcel format, with DualBinderCreator as
 * its reader. The bridge binder is converted to a RemoteBridge once, at construction, and back to
 * a binder with asBinder when it is written. The third binder is kept raw and is only handed to
 * oi.k6 when getBinderInterface is called.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.oi;
import com.google.android.gms.internal.ads.pi;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import remote.RemoteBridge;
import remote.RemoteBridgeStub;

public final class DualBinderParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DualBinderParcel> CREATOR = new DualBinderCreator();
    private final IBinder binder;
    private final RemoteBridge bridge;
    private final boolean enabled;

    DualBinderParcel(boolean enabled, IBinder bridgeBinder, IBinder binder) {
        this.enabled = enabled;
        // A null binder, such as from an absent field 2, leaves bridge null instead of calling
        // asInterface.
        this.bridge = bridgeBinder != null ? RemoteBridgeStub.asInterface(bridgeBinder) : null;
        this.binder = binder;
    }

    public final RemoteBridge getBridge() {
        return this.bridge;
    }

    public final pi getBinderInterface() {
        if (this.binder == null) {
            return null;
        }
        // No result is cached; each call passes the stored binder to oi.k6 again.
        return oi.k6(this.binder);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        IBinder iBinder;
        int beginHeader = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeBoolean(dest, 1, this.enabled);
        RemoteBridge bridge = this.bridge;
        if (bridge == null) {
            iBinder = null;
        } else {
            iBinder = bridge.asBinder();
        }
        // With writeNull set to false, a null binder writes nothing, so the reader leaves that
        // field null.
        SafeParcelWriter.writeIBinder(dest, 2, iBinder, false);
        SafeParcelWriter.writeIBinder(dest, 3, this.binder, false);
        SafeParcelWriter.finishObjectHeader(dest, beginHeader);
    }
}
