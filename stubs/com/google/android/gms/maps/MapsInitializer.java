// Stands in for play-services-maps' MapsInitializer (the maps library needs the Google Play services
// app): the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static void initialize(Context context) {
    }
}
