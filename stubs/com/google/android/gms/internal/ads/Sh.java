// Stand-in for the ads SDK's internal result type (com.google.android.gms.internal.ads.Sh) that
// app.parcel's listeners receive.
package com.google.android.gms.internal.ads;

public class Sh {
}
