// Stands in for play-services-maps' OnMapReadyCallback (the maps library needs the Google Play
// services app).
package mapapi;

public interface MapReadyCallback {
    void onMapReady(MapHandle map);
}
