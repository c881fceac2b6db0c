/*
 * Holds the file name taken from field 1 of a DOWNLOAD line; a missing field raises an Exception
 * prefixed DownloadData.parse.
 */
package app.guide.data;

public class DownloadData {
    public String fileName;

    public static DownloadData parse(String[] parts) throws Exception {
        try {
            DownloadData download = new DownloadData();
            download.fileName = parts[1];
            return download;
        } catch (Exception e) {
            throw new Exception("DownloadData.parse:" + e.getLocalizedMessage());
        }
    }
}
