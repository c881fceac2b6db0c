/*
 * Converts a device location into metres, either as Earth-centred coordinates from toEcef or as
 * east, north and up offsets from toLocalCoords. The point and origin passed to toLocalCoords are
 * three-element arrays in the same frame that toEcef returns. The location supplies the latitude
 * and longitude that orient the local axes.
 */
package app.download;

import android.location.Location;

public abstract class GeoUtils
{
    // Rotates the offset between two Earth-centred points into the local east/north/up frame of the location
    public static float[] toLocalCoords(final Location location, final float[] point, final float[] origin) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final double latRadians = Math.toRadians(latitude);
        final double lonRadians = Math.toRadians(longitude);
        final float cosLat = (float)Math.cos(latRadians);
        final float sinLat = (float)Math.sin(latRadians);
        final float cosLon = (float)Math.cos(lonRadians);
        final float sinLon = (float)Math.sin(lonRadians);
        // The subtraction is done in float, so with Earth-centred magnitudes near 6.4 million
        // metres each coordinate is resolved to about half a metre.
        final float dx = point[0] - origin[0];
        final float dy = point[1] - origin[1];
        final float dz = point[2] - origin[2];
        // The rows give east, north and up in turn, and the trailing 1.0 makes this a homogeneous
        // four-element vector.
        return new float[] { -sinLon * dx + cosLon * dy, -sinLat * cosLon * dx - sinLat * sinLon * dy + cosLat * dz, cosLon * cosLat * dx + cosLat * sinLon * dy + sinLat * dz, 1.0f };
    }
    
    // Converts a geodetic position to Earth-centred coordinates on the WGS84 ellipsoid
    public static float[] toEcef(final Location location) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final float cosLat = (float)Math.cos(Math.toRadians(latitude));
        final float sinLat = (float)Math.sin(Math.toRadians(latitude));
        final float cosLon = (float)Math.cos(Math.toRadians(longitude));
        final float sinLon = (float)Math.sin(Math.toRadians(longitude));
        // 6378137 is the WGS84 equatorial radius in metres and 0.00669437999014 is its
        // eccentricity squared, which together give the prime-vertical radius of curvature; the z
        // term below uses 1 minus that value.
        final float primeRadius = (float)(6378137.0 / Math.sqrt(1.0 - 0.00669437999014 * sinLat * sinLat));
        return new float[] { (float)((primeRadius + location.getAltitude()) * cosLat * cosLon), (float)((primeRadius + location.getAltitude()) * cosLat * sinLon), (float)((primeRadius * 0.99330562000986 + location.getAltitude()) * sinLat) };
    }
}
