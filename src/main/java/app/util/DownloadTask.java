/*
 * Describes one download, a source URL and a target file path, and records the outcome that
 * DownloadQueue writes with setStatus.
 */
package app.util;

public class DownloadTask {
    private String url;
    private String path;
    private Long createdTime;
    private int statusCode;
    private String statusMessage;
    public DownloadTask(String url, String path) {
        // Creation time in wall-clock milliseconds, fixed when the task is made.
        this.createdTime = System.currentTimeMillis();
        this.url= url;
        this.path = path;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
    public void setStatus(int statusCode,String message){
        this.statusCode = statusCode;
        this.statusMessage = message;
    }

}
