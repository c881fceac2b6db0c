// Stands in for play-services-maps' GoogleMap (the maps library needs the Google Play services app):
// renders nothing, keeps the markers on the map, the camera, the map type and the UI settings.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnInfoWindowClickListener infoClickListener;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition;
    private LatLngBounds cameraBounds;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The camera is what the last update said: a position (target and zoom) or bounds.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        cameraBounds = update.bounds;
    }

    // Nothing is drawn, so animating ends where moving does.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoClickListener = listener;
    }

    /**
     * What a tap on the marker's info window does: hands the marker to the registered listener.
     */
    public void performInfoWindowClick(Marker marker) {
        if (infoClickListener != null) infoClickListener.onInfoWindowClick(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }
}
