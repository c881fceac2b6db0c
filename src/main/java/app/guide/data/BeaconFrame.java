package app.guide.data;

public class BeaconFrame {
    public int manufacturerId;
    public int major;
    public int minor;
    public byte[] raw;
    public byte txPower;
    public boolean valid;
    public String uuid;

    // Parse scan record bytes to BeaconFrame object
    public static BeaconFrame parse(byte[] bytes) {
        BeaconFrame beaconFrame = new BeaconFrame();
        beaconFrame.valid = false;
        // raw is a copy, so later writes to the caller's array do not change it or toString().
        beaconFrame.raw = bytes.clone();

        // Check iBeacon frame for minimum length
        if (bytes.length >= 30) {
            // Frames that are too short or fail this header check are still returned, with valid
            // false and all other fields at their defaults.
            if (bytes[0] == 2 && bytes[1] == 1 &&
                    bytes[3] == 26 && (bytes[4] & 255) == 255 && bytes[7] == 2 &&
                    bytes[8] == 21) {
                beaconFrame.valid = true;
                beaconFrame.manufacturerId = ((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF);

                StringBuilder sb = new StringBuilder();
                for (int i = 9; i <= 24; i++) {
                    sb.append(String.format("%02X", bytes[i]));
                    // Bytes 9 to 24 give 32 hex digits; dashes after bytes 12, 14, 16 and 18 group
                    // them 8-4-4-4-12.
                    if (i == 12 || i == 14 || i == 16 || i == 18)
                        sb.append("-");
                }
                beaconFrame.uuid = sb.toString().toUpperCase().trim();

                // Big-endian and unsigned: bytes 0x01, 0x02 give 258. The range is 0 to 65535.
                beaconFrame.major = (((bytes[25]) & 0xFF) << 8) |
                        ((bytes[26]) & 0xFF);
                beaconFrame.minor = (((bytes[27]) & 0xFF) << 8) |
                        ((bytes[28]) & 0xFF);
                beaconFrame.txPower = bytes[29];
            }
        }

        return beaconFrame;
    }

    // Estimate distance of beacon by RSSI and txPower
    // RSSI = Received Signal Strength Indication
    public long estimateDistance(int rssi) {
        // Returns -1 if RSSI is zero
        if (rssi == 0) return -1;

        double ratio = rssi * 1.0 / txPower;

        // Distance estimate scaled by 100
        if (ratio < 1.0) {
            // Example: rssi -50, txPower -59 gives ratio 0.847 and returns 19.
            return (long) (100.0 * Math.pow(ratio, 10.0));
        } else {
            // Example: rssi -60, txPower -59 gives ratio 1.017 and returns 102.
            return (long) (89.976 * Math.pow(ratio, 7.7095) + 0.111);
        }
    }

    // Output scan record bytes as hex string of byte elements
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length; i++) {
            sb.append(String.format("%02X ", raw[i]));
        }

        return sb.toString();
    }
}
