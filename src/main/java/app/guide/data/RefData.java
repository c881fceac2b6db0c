/*
 * One reference whose title, url and description come from fields 1 to 3 of a REFn line; a line
 * with fewer than four fields raises an Exception prefixed RefData.parse.
 */
package app.guide.data;

public class RefData {
    public String description;
    public String title;
    public String url;

    public static RefData parse(String[] parts) throws Exception {
        try {
            RefData ref = new RefData();
            ref.title = parts[1];
            ref.url = parts[2];
            ref.description = parts[3];
            return ref;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("RefData.parse:");
            sb.append(e.getLocalizedMessage());
            throw new Exception(sb.toString());
        }
    }
}
