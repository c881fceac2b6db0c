/*
 * A guide button that GuideConfig reads in two steps. parseBasic takes a BUTTON line, sets the id
 * and label, and derives a lowercase page key from the id after its sixth character. It also
 * collects up to four pairs of image base and label. A later line keyed by that suffix goes to
 * parseExtra, which sets the name, the picture and text names, an optional position and zoom, and
 * the HTML page name.
 */
package app.guide.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ButtonData extends MapItem {
    /**
     * Kept parallel with labels, so index i of each list comes from the same pair of fields.
     */
    public List imageBases;
    public String label;
    public List<String> labels;
    public List<String> picNames;
    public String htmlPage;
    private String pageKey;
    public String panoImage;
    public List<String> txtNames;
    public int zoom;

    public ButtonData() {
        imageBases = new ArrayList();
        labels = new ArrayList();
    }

    public static ButtonData parseBasic(String[] parts) throws Exception {
        try {
            ButtonData button = new ButtonData();
            button.id = parts[0];
            button.label = parts[1];
            // For BUTTON01 the key is 01 and panoImage becomes button_01_pano.jpg; an id shorter
            // than six characters throws and is rethrown with a ButtonData.parseBasic prefix.
            button.pageKey = button.id.substring(6).toLowerCase();
            button.panoImage = "button_" + button.pageKey + "_pano.jpg";
            // A pair is added only when both of its fields exist, so a lone trailing field is
            // ignored.
            if (parts.length > 3) {
                button.imageBases.add(parts[2]);
                button.labels.add(parts[3]);
            }
            if (parts.length > 5) {
                button.imageBases.add(parts[4]);
                button.labels.add(parts[5]);
            }
            if (parts.length > 7) {
                button.imageBases.add(parts[6]);
                button.labels.add(parts[7]);
            }
            if (parts.length > 9) {
                button.imageBases.add(parts[8]);
                button.labels.add(parts[9]);
            }
            return button;
        } catch (Exception e) {
            throw new Exception("ButtonData.parseBasic:" + e.getLocalizedMessage());
        }
    }

    /**
     * With key 01, a count of 2 gives button_01_01.jpg, button_01_02.jpg and the matching .txt
     * names; zero or a negative count leaves both lists empty.
     */
    public void buildPics(String count) throws Exception {
        try {
            int picCount = Integer.parseInt(count);
            this.picNames = new ArrayList();
            this.txtNames = new ArrayList();
            for (int i = 1; i <= picCount; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append("button_");
                sb.append(this.pageKey);
                sb.append("_");
                sb.append(String.format("%02d", new Object[]{Integer.valueOf(i)}));
                sb.append(".jpg");
                this.picNames.add(sb.toString());
                StringBuilder txtBuilder = new StringBuilder();
                txtBuilder.append("button_");
                txtBuilder.append(this.pageKey);
                txtBuilder.append("_");
                txtBuilder.append(String.format("%02d", new Object[]{Integer.valueOf(i)}));
                txtBuilder.append(".txt");
                this.txtNames.add(txtBuilder.toString());
            }
        } catch (NumberFormatException e) {
            throw new Exception("ButtonData.buildPics:" + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null for an index past the stored bases or for an empty base, otherwise base_0.png
     * and base_1.png.
     */
    public String[] getPngNames(int i) {
        if (i >= this.imageBases.size() || ((String) this.imageBases.get(i)).length() <= 0) {
            return null;
        }
        return new String[]{((String) this.imageBases.get(i)) + "_0.png", ((String) this.imageBases.get(i)) + "_1.png"};
    }

    public void parseExtra(String[] parts) throws Exception {
        try {
            this.name = parts[1];
            buildPics(parts[2]);
            // Any field beyond 3 requires fields 3 to 5 (longitude, then latitude, then zoom), so
            // a line with four or five fields throws.
            if (parts.length > 3) {
                this.position = new LatLng(Double.parseDouble(parts[4]), Double.parseDouble(parts[3]));
                this.zoom = Integer.parseInt(parts[5]);
            }
            // Set last, so an earlier failure leaves htmlPage as it was.
            this.htmlPage = "button_" + this.pageKey + ".html";
        } catch (Exception e) {
            throw new Exception("ButtonData.parseExtra:" + e.getLocalizedMessage());
        }
    }
}
