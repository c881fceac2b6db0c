// Stands in for play-services-maps' OnMapReadyCallback (the maps library needs the Google Play
// services app).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
