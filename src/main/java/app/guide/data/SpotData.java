/*
 * A tour spot that parse builds from a config line with a numeric id, as GuideConfig reads it.
 * parse derives the HTML, MP3, PNG, panorama, picture and text file names from the id and turns
 * the coordinates into both a LatLng and an Android Location. It also reads the range, the
 * optional state values and the optional map coordinates. distance starts at Double.MAX_VALUE.
 */
package app.guide.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SpotData extends MapItem {
    public double distance;
    public String htmlFile;
    public Location location;
    public int mapY;
    public int mapX;
    public String mp3File;
    public String panoImage;
    public String pngFile;
    public List<String> picNames;
    public int range;
    /**
     * These three stay 0 unless the line has at least seven fields.
     */
    public int stateA;
    public int stateB;
    public int stateC;
    public List<String> txtNames;

    /**
     * mapX and mapY stay at Integer.MAX_VALUE when fields 9 and 10 are absent.
     */
    public SpotData() {
        this.mapX = Integer.MAX_VALUE;
        this.mapY = Integer.MAX_VALUE;
    }

    /**
     * Fields: 0 id, 1 picture count at 2, 3 longitude, 4 latitude, 5 range, 6 to 8 states, 9 and
     * 10 map x and y; name is field 1.
     */
    public static SpotData parse(String[] parts) throws Exception {
        try {
            SpotData spot = new SpotData();
            spot.id = parts[0];
            spot.name = parts[1];
            StringBuilder sb = new StringBuilder();
            sb.append(spot.id);
            sb.append(".html");
            spot.htmlFile = sb.toString();
            StringBuilder mp3Builder = new StringBuilder();
            mp3Builder.append(spot.id);
            mp3Builder.append(".mp3");
            spot.mp3File = mp3Builder.toString();
            StringBuilder pngBuilder = new StringBuilder();
            pngBuilder.append(spot.id);
            pngBuilder.append(".png");
            spot.pngFile = pngBuilder.toString();
            spot.picNames = new ArrayList();
            spot.txtNames = new ArrayList();
            // Latitude comes from field 4 and longitude from field 3.
            spot.position = new LatLng(Double.parseDouble(parts[4]), Double.parseDouble(parts[3]));
            // The Location's provider string is the spot name, and its altitude is fixed at 0.
            spot.location = new Location(spot.name);
            spot.location.setLatitude(spot.position.latitude);
            spot.location.setLongitude(spot.position.longitude);
            spot.location.setAltitude(0.0d);
            spot.range = Integer.parseInt(parts[5]);
            // Fields 6 to 8 are read together, so a line with seven or eight fields throws.
            if (parts.length > 6) {
                spot.stateA = Integer.parseInt(parts[6]);
                spot.stateB = Integer.parseInt(parts[7]);
                spot.stateC = Integer.parseInt(parts[8]);
            }
            // Fields 9 and 10 are also read together, so a line with exactly ten fields throws.
            if (parts.length > 9) {
                spot.mapX = Integer.parseInt(parts[9]);
                spot.mapY = Integer.parseInt(parts[10]);
            }
            StringBuilder panoBuilder = new StringBuilder();
            panoBuilder.append(spot.id);
            panoBuilder.append("_pano.jpg");
            spot.panoImage = panoBuilder.toString();
            // Runs after the other fields, yet a bad picture count still rejects the whole spot,
            // with a message beginning SpotData.parse:SpotData.buildPicTxts:.
            spot.buildPicNames(parts[2]);
            // Every spot starts at this value, before any distance is stored.
            spot.distance = Double.MAX_VALUE;
            return spot;
        } catch (Exception e) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("SpotData.parse:");
            errorBuilder.append(e.getLocalizedMessage());
            throw new Exception(errorBuilder.toString());
        }
    }

    /**
     * For id 12, a count of 2 gives 12_01.jpg, 12_02.jpg, 12_01.txt and 12_02.txt; counts above 99
     * print three digits, and zero or a negative count leaves both lists empty.
     */
    public void buildPicNames(String count) throws Exception {
        try {
            int picCount = Integer.parseInt(count);
            this.picNames = new ArrayList();
            this.txtNames = new ArrayList();
            for (int i = 1; i <= picCount; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.id);
                sb.append("_");
                sb.append(String.format("%02d", new Object[]{Integer.valueOf(i)}));
                sb.append(".jpg");
                this.picNames.add(sb.toString());
                StringBuilder txtBuilder = new StringBuilder();
                txtBuilder.append(this.id);
                txtBuilder.append("_");
                txtBuilder.append(String.format("%02d", new Object[]{Integer.valueOf(i)}));
                txtBuilder.append(".txt");
                this.txtNames.add(txtBuilder.toString());
            }
        } catch (NumberFormatException e) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("SpotData.buildPicTxts:");
            errorBuilder.append(e.getLocalizedMessage());
            throw new Exception(errorBuilder.toString());
        }
    }
}
