// Stands in for play-services-maps' MarkerOptions (the maps library needs the Google Play services
// app).
package com.google.android.gms.maps.model;

/**
 * Chained setters collect a marker's position, title, snippet and icon; only the position has a
 * public getter here, unlike the real class.
 */
public class MarkerOptions {
    private LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
