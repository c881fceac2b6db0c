/*
 * Base for map entries, holding an id, a name and a LatLng position.
 */
package app.guide.data;

import com.google.android.gms.maps.model.LatLng;

public class MapItem {
    public String id;
    public String name;
    public LatLng position;
}
