// Stand-in for the ads SDK's internal JS engine view (com.google.android.gms.internal.ads.rl): runs
// a named JS function with a JSON argument.
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public interface rl {
    void v0(String function, JSONObject json);
}
