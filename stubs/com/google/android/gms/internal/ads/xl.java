// Stand-in for the ads SDK's internal argument serializer (com.google.android.gms.internal.ads.xl).
package com.google.android.gms.internal.ads;

import org.json.JSONException;
import org.json.JSONObject;

public interface xl {
    JSONObject c(Object args) throws JSONException;
}
