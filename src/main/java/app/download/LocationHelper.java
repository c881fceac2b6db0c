package app.download;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The device position from the GPS and network providers: their last known fixes, plus live
 * updates while startUpdates (or refresh) has them running. Without location permission every
 * call quietly leaves the position unknown.
 */
public class LocationHelper implements LocationListener {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private Context context;
    private LocationManager locationManager;
    private Location location;
    private boolean updating = false;

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        readLastKnown();
    }

    /**
     * True while the GPS or the network provider is switched on.
     */
    public boolean isAvailable() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider))
                return true;
        }
        return false;
    }

    /**
     * Makes sure updates are running (stop ends them) and takes the newest last known fix.
     */
    public void refresh() {
        if (!updating)
            startUpdates();
        readLastKnown();
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Distance in km from the device to the point, or Double.MAX_VALUE while the position is
     * unknown.
     */
    public double distanceTo(double longitude, double latitude) {
        Location current = location;
        if (current == null)
            return Double.MAX_VALUE;
        float[] results = new float[1];
        Location.distanceBetween(current.getLatitude(), current.getLongitude(), latitude, longitude, results);
        return results[0] / 1000.0;
    }

    /**
     * A marker at the device position; call only when hasLocation is true.
     */
    public MarkerOptions getLocationMarker() {
        return new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Asks the enabled providers for updates, delivered on the main thread. Returns false when no
     * provider could be asked (none enabled, or no permission).
     */
    public boolean startUpdates() {
        boolean started = false;
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException e) {
                // no location permission
            }
        }
        updating = started;
        readLastKnown();
        return started;
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
        updating = false;
    }

    public void stop() {
        stopUpdates();
    }

    /**
     * Stops updates and forgets the position.
     */
    public void release() {
        stopUpdates();
        location = null;
    }

    /**
     * AR needs a rotation vector sensor and a camera.
     */
    public boolean isArAvailable() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null && Camera.getNumberOfCameras() > 0;
    }

    // keeps the newest of the providers' last known fixes
    private void readLastKnown() {
        for (String provider : PROVIDERS) {
            try {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() >= location.getTime()))
                    location = last;
            } catch (SecurityException e) {
                // no location permission
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
