/*
 * Reads the guide's settings from a UTF-8, comma-separated config file in the app's external files
 * directory and keeps them in one shared instance. getInstance builds that instance on first use
 * and resetInstance builds a fresh one; each construction calls loadConfig, which fills the
 * button, spot, group, reference, download, ad id and option lists and the scalar settings line by
 * line. Some lines depend on earlier ones: a button's extra line needs its BUTTON line, SPOTn
 * needs an earlier SPOT count, and REFn an earlier REF count. activeSpots starts as a copy of
 * allSpots, and setSpots or resetSpots replace its contents.
 */
package app.guide.data;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GuideConfig {
    private static GuideConfig instance;
    public List<SpotData> activeSpots;
    public List<String> admobIds;
    public List<SpotData> allSpots;
    public List<ButtonData> buttons;
    public String beaconUuid;
    public List downloads;
    public boolean enabled;
    public boolean gpsEnabled;
    /**
     * Zero-based: the default 2 matches a FONT value of 3, because loadConfig stores the value
     * minus one.
     */
    public int fontSize;
    public List<Integer> options;
    /**
     * Collects each ADMOB id that is read plus every line passed to appendLog, one per line.
     */
    public StringBuilder log;
    public String name;
    /**
     * Null after a full read or when the file is missing; otherwise it describes the first line
     * that failed.
     */
    public String parseError;
    public String updateLink;
    public String updateNote;
    public String url;
    public String version;

    public List<RefGroup> refs;

    public List spotGroups;

    protected GuideConfig() {
        this.parseError = null;
        this.updateLink = null;
        this.updateNote = null;
        this.options = null;
        this.activeSpots = new ArrayList();
        this.enabled = false;
        this.fontSize = 2;
        this.admobIds = new ArrayList();
        this.buttons = new ArrayList();
        this.allSpots = new ArrayList();
        this.downloads = new ArrayList();
        this.refs = new ArrayList();
        this.spotGroups = new ArrayList();
        this.options = new ArrayList();
        this.log = new StringBuilder();
        this.version = "";
        loadConfig();
        // Runs after loadConfig so that activeSpots starts with every parsed spot.
        this.activeSpots.addAll(this.allSpots);
    }

    /**
     * True only when every character is an ASCII digit, so signs, dots and spaces fail; an empty
     * string returns true.
     */
    public static boolean isNumeric(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The first call reads the config file on the calling thread.
     */
    public static GuideConfig getInstance() {
        if (instance == null) {
            instance = new GuideConfig();
        }
        return instance;
    }

    /**
     * True for exactly one character in the range A to Z.
     */
    public static boolean isLetter(String text) {
        return text.length() == 1 && text.charAt(0) >= 'A' && text.charAt(0) <= 'Z';
    }

    /**
     * Replaces the shared instance with one freshly read from the file; code still holding the old
     * instance keeps the old data.
     */
    public static GuideConfig resetInstance() {
        instance = new GuideConfig();
        return instance;
    }

    public void appendLog(String line) {
        this.log.append(line + "\n");
    }

    /**
     * Compares the key, case-sensitively, with each id after its first six characters and returns
     * the first match or null; for BUTTON01 the key is 01.
     */
    public ButtonData findButton(String key) {
        for (ButtonData button : this.buttons) {
            if (button.id.substring(6).equals(key)) {
                return button;
            }
        }
        return null;
    }

    public String getLog() {
        return this.log.toString();
    }

    protected void loadConfig() {
        Context appContext = MelleLixApp.getAppContext();
        BufferedReader bufferedReader;
        int lineNumber;
        try {
            this.parseError = null;
            StringBuilder sb = new StringBuilder();
            sb.append(appContext.getExternalFilesDir(appContext.getString(R.string.local_dir)));
            sb.append("/");
            sb.append(appContext.getString(R.string.config_file));

            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(sb.toString()), "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            lineNumber = 1;
        } catch (IOException e) {
            // A missing or unreadable file leaves every list empty and parseError null.
            return;
        }
        while (true) {
            String line;
            try {
                line = bufferedReader.readLine();
            } catch (IOException e) {
                break;
            }
            if (line == null) {
                break;
            }
            // Comment lines are skipped without counting them
            if (line.trim().startsWith("#") || line.trim().startsWith("@")) {
                continue;
            }
            // A leading ampersand is dropped and the rest of the line is parsed as usual.
            if (line.trim().startsWith("&")) {
                line = line.trim().substring(1);
            }
            String[] split = line.split(",");
            for (int k = 0; k < split.length; k++) {
                split[k] = split[k].trim();
            }
            try {
                // Lines with a single field, blank lines included, are counted but otherwise
                // ignored.
                if (split.length > 1) {
                    if (split[0].equals("UPDATED")) {
                        this.version = split[1];
                        // Field 3 is never read; the note comes from field 4.
                        if (split.length > 2 && split[2].length() > 0) {
                            this.updateLink = split[2];
                        }
                        if (split.length > 4 && split[4].length() > 0) {
                            this.updateNote = split[4];
                        }
                    } else if (split[0].equals("NAME")) {
                        this.name = split[1];
                    } else if (split[0].equals("URL")) {
                        this.url = split[1];
                    } else if (split[0].equals("ADMOB")) {
                        this.admobIds.clear();
                        // Ids are used only when the line has at least five fields and field 1 is
                        // not N. Either way exactly three entries are stored: ADMOB,Y,a,b,c gives
                        // a, b, c, and ADMOB,N gives three empty strings.
                        boolean useIds = split.length > 4 && !split[1].equals("N");
                        for (int k = 2; k <= 4; k++) {
                            if (useIds) {
                                this.admobIds.add(split[k]);
                                this.log.append(split[k] + "\n");
                            } else {
                                this.admobIds.add("");
                            }
                        }
                    } else if (split[0].equals("GPS")) {
                        this.gpsEnabled = split[1].equals("Y");
                    } else if (split[0].equals("IBEACON")) {
                        if (split[1].equals("Y")) {
                            this.beaconUuid = split[2].toUpperCase().trim();
                        } else {
                            this.beaconUuid = null;
                        }
                    } else if (split[0].equals("OPTION")) {
                        // The leading 0 shifts the values so that options.get(k) holds field k:
                        // OPTION,5,7 gives 0, 5, 7. Each further OPTION line appends another such
                        // block.
                        this.options.add(Integer.valueOf(0));
                        for (int k = 1; k < split.length; k++) {
                            this.options.add(Integer.valueOf(Integer.parseInt(split[k])));
                        }
                    } else if (split[0].equals("FONT")) {
                        this.fontSize = Integer.parseInt(split[1]) - 1;
                    } else if (split[0].startsWith("BUTTON")) {
                        this.buttons.add(ButtonData.parseBasic(split));
                    } else {
                        // Every other line is first tried as a button's extra line, so a first
                        // field that equals a button key, such as 01 for BUTTON01, goes to
                        // parseExtra and never becomes a spot.
                        ButtonData button = findButton(split[0]);
                        if (button != null) {
                            button.parseExtra(split);
                        } else if (isNumeric(split[0])) {
                            this.allSpots.add(SpotData.parse(split));
                        } else if (split[0].equals("SPOT")) {
                            // Each SPOT line appends that many empty groups, with indexes starting
                            // at 0 within that line.
                            int groupCount = Integer.parseInt(split[1]);
                            if (groupCount > 0) {
                                for (int k = 0; k < groupCount; k++) {
                                    SpotGroup group = new SpotGroup();
                                    group.index = k;
                                    this.spotGroups.add(group);
                                }
                            }
                        } else if (split[0].startsWith("SPOT")) {
                            // Group numbers start at 1, so SPOT2 goes to the group at index 1;
                            // SPOT0 throws and ends parsing.
                            int groupNumber = Integer.parseInt(split[0].substring(4));
                            // Unknown group: skipped without counting the line
                            if (groupNumber > this.spotGroups.size()) {
                                continue;
                            }
                            PinData pin = new PinData();
                            pin.name = split[1];
                            pin.subtitle = split[2];
                            // Field 4 is the latitude and field 3 the longitude.
                            pin.position = new LatLng(Double.parseDouble(split[4]), Double.parseDouble(split[3]));
                            ((SpotGroup) this.spotGroups.get(groupNumber - 1)).addSpot(pin);
                        } else if (split[0].equals("REF")) {
                            int refCount = Integer.parseInt(split[1]);
                            for (int k = 0; k < refCount; k++) {
                                RefGroup refGroup = new RefGroup();
                                refGroup.index = k;
                                // Labels start at field 2, so REF,2,A,B creates groups A and B; a
                                // line with fewer labels than its count throws.
                                refGroup.label = split[k + 2];
                                this.refs.add(refGroup);
                            }
                        } else if (split[0].startsWith("REF")) {
                            // Numbered from 1 like SPOTn, so REF1 appends to the first group; a
                            // number beyond the groups read so far throws and ends parsing.
                            int refNumber = Integer.parseInt(split[0].substring(3));
                            RefData ref = RefData.parse(split);
                            if (ref != null) {
                                this.refs.get(refNumber - 1).addRef(ref);
                            }
                        } else if (split[0].equals("DOWNLOAD")) {
                            this.downloads.add(DownloadData.parse(split));
                        } else if (split[0].equals("END")) {
                            // END stops reading, and any later lines are ignored.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops parsing and keeps what was read so far. lineNumber counts only
                // lines that reached parsing, so it can trail the file's real line number.
                this.parseError = "Error parsing config at line " + lineNumber + ":\n" + line + "\n\nError:\n" + e.getLocalizedMessage();
                break;
            }
            lineNumber++;
        }
        try {
            // Reached on every exit from the loop, including END, a read failure and a parse
            // error.
            bufferedReader.close();
        } catch (IOException e) {
        }
    }

    public void resetSpots() {
        this.activeSpots.clear();
        this.activeSpots.addAll(this.allSpots);
    }

    /**
     * Copies the given elements, so later changes to that list do not reach activeSpots; allSpots
     * stays unchanged.
     */
    public void setSpots(List list) {
        this.activeSpots.clear();
        this.activeSpots.addAll(list);
    }
}
