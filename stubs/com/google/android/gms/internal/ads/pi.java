// Stand-in for the ads SDK's internal binder interface (com.google.android.gms.internal.ads.pi)
// that FlagBinderParcel and DualBinderParcel hand out.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface pi extends IInterface {
}
