/*
 * Map item with a subtitle; GuideConfig adds these to groups from SPOTn lines.
 */
package app.guide.data;

public class PinData extends MapItem {
    public String subtitle;
}
