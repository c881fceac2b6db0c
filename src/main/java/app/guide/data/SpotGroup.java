/*
 * Zero-indexed group of map items that GuideConfig fills from SPOTn lines, in file order.
 */
package app.guide.data;

import java.util.ArrayList;
import java.util.List;

public class SpotGroup {
    public int index;
    public List spots;

    public SpotGroup() {
        this.spots = new ArrayList();
    }

    public void addSpot(MapItem spot) {
        this.spots.add(spot);
    }
}
