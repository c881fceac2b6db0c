// Stand-in for the ads SDK's internal factory type (com.google.android.gms.internal.ads.UA0): a
// provider that makes its value.
package com.google.android.gms.internal.ads;

public interface UA0 extends lB0 {
}
