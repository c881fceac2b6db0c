// Stand-in for the ads SDK's internal JS engine factory (com.google.android.gms.internal.ads.pl):
// hands out a reference to an engine.
package com.google.android.gms.internal.ads;

public interface pl {
    jl b(Object options);
}
