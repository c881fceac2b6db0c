/*
 * Downloads a guide's content files, named by a text manifest, into an app external-files folder.
 * prepare() turns the manifest's lines into a list of file names under baseUrl plus any external
 * URLs, and queues each one on the shared DownloadQueue into a temp subfolder. The listener counts
 * completions against totalCount, shows progress on the main thread and, after the last one
 * (unless cancelled), replaces the folder's plain files with the temp files, shows the dialog and
 * saves the manifest. The saved manifest is later checked by MD5 hash or by its UPDATED field to
 * decide whether to download again. setProgressView must be called before completions arrive,
 * because the listener uses progressView and dialog directly.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.R;

import app.guide.data.GuideConfig;
import app.util.DownloadListener;
import app.util.DownloadQueue;
import app.util.DownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class PageDownloader {
    // counts finished downloads; once all are done, moves the temp folder's files into place
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onComplete(DownloadTask task) {
            pendingTimes.remove(task.getCreatedTime());
            final int done;
            // doneCount is static and shared, so the increment runs under the class lock and each
            // completion gets its own number.
            synchronized (PageDownloader.class) {
                done = ++doneCount;
            }
            // Only completions before the last one update the text, for example done 3 of 12 shows
            // "3/12   25%".
            if (done < totalCount)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView.getVisibility() == View.VISIBLE)
                            progressView.setText(String.valueOf(done) + "/" + String.valueOf(totalCount) + "   " + (int) ((double) done / totalCount * 100) + "%");
                    }
                });
            if (done == totalCount && !cancelled) {
                // Only plain files are deleted, so the temp subfolder and its new files survive
                // until they are moved.
                File dirContent[] = new File(dir).listFiles();
                for (File f : dirContent)
                    if (!f.isDirectory())
                        f.delete();
                dirContent = new File(dir + "/temp").listFiles();
                // renameTo moves each downloaded file from temp into the folder root under the
                // same name.
                for (File f : dirContent)
                    f.renameTo(new File(dir + "/" + f.getName()));
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                        dialog.show(context.getString(R.string.downloaded), context.getString(R.string.textbox_help_downloaded),
                                link, context.getString(R.string.ok), View.VISIBLE);
                    }
                });
                // The manifest is saved last, after the files are in place, so its hash matches
                // the next time needsFullDownload checks it.
                writeManifest();
            }
        }
    };
    /**
     * Static, so every instance shares it; each constructor that takes manifest data replaces it
     * with a queue bound to its own listener.
     */
    private static DownloadQueue downloader;
    private SharedPreferences prefs;
    private ArrayList fileNames;
    /**
     * A synchronized list, because queueDownload adds creation times while the listener removes
     * them.
     */
    private List pendingTimes;
    private ArrayList queuedNames;
    private ArrayList skipped;
    private ArrayList failed;
    private ArrayList externalUrls;
    private String manifest;
    private Context context;
    private String dir;
    private String baseUrl;
    private String folder;
    private AlertHelper dialog;
    private TextView progressView;
    /**
     * Shared by all instances and reset to zero by prepare().
     */
    private static Integer totalCount = 0, doneCount = 0;
    private boolean cancelled = false;
    private String message = "", link = null, updatedAt = "";
    int queuedCount;

    public PageDownloader(Context context, String data, String folder) {
        this(context, folder);
        // Every U+FEFF character is stripped, not just a leading byte order mark.
        this.manifest = data.replace("\uFEFF", "");
        downloader = new DownloadQueue(listener);
        String line, parts[];

        Scanner s = new Scanner(manifest);

        while (s.hasNextLine()) {
            line = s.nextLine();

            // Only the first line that starts with "UPDATED," is read; for example "UPDATED,v2,New
            // pages," gives updatedAt "v2" and message "New pages", and link stays null because
            // split drops the trailing empty field.
            if (line.startsWith("UPDATED,")) {
                parts = line.split(",");
                if (parts[0].toUpperCase().equals("UPDATED")) {

                    if (parts.length > 1 && parts[1].length() > 0)
                        this.updatedAt = parts[1];
                    if (parts.length > 2)
                        this.message = parts[2];
                    if (parts.length > 3 && parts[3].length() > 0)
                        this.link = parts[3];

                }
                break;
            }
        }
        s.close();
    }

    public PageDownloader(Context context, String folder) {
        this.context = context;
        // Content URLs are built from the base_url resource plus the app's working locale.
        this.baseUrl = this.context.getString(R.string.base_url) + "/" + MelleLixApp.workingLocale;
        this.folder = folder;
        this.dir = this.context.getExternalFilesDir(folder).toString();
        this.fileNames = new ArrayList<>();
        this.pendingTimes = Collections.synchronizedList(new ArrayList<>());
        this.queuedNames = new ArrayList<>();
        this.prefs = this.context.getSharedPreferences("Data", Context.MODE_PRIVATE);
        this.skipped = new ArrayList<>();
        this.failed = new ArrayList<>();
        this.externalUrls = new ArrayList<>();
    }

    public void setProgressView(AlertHelper alert, TextView tv) {
        this.dialog = alert;
        this.progressView = tv;
    }

    public void cancel() {
        cancelled = true;
        if (downloader != null)
            downloader.cancel();
    }


    private void queueDownload(String url, String saveName) {
        File f = new File(dir + "/temp/" + saveName);
        // A save name that resolves outside temp, such as "../x.png", is not queued and goes into
        // skipped, so prepare leaves it out of totalCount.
        if (!isInsideFolder(new File(dir + "/temp"), f)) {
            skipped.add(saveName);
            return;
        }
        queuedCount++;
        if (f.exists())
            f.delete();
        DownloadTask task = new DownloadTask(url, f.getAbsolutePath());
        downloader.enqueue(task);
        // The task's creation time is recorded so the listener can remove it when the task
        // completes.
        pendingTimes.add(task.getCreatedTime());
        queuedNames.add(saveName);
    }

    private boolean isInsideFolder(File base, File f) {
        try {
            // The trailing separator stops a sibling such as "/x/temp2/a" from matching the prefix
            // of base "/x/temp". An IOException counts as outside.
            String basePath = base.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * I/O errors are printed rather than thrown, so the caller cannot tell whether the write
     * succeeded.
     */
    private void writeFile(File file, String content) {
        try {
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(content);

            myOutWriter.close();

            fOut.close();

        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    private void addFileName(String name) {
        // Names added here are lowercased. Names added directly to fileNames in parseLine keep
        // their case.
        fileNames.add(name.toLowerCase());
    }

    private void addNumberedNames(String countStr, String element) {
        String[] sheets = new String[]{"jpg", "txt"};
        // An empty count means no numbered files; for example count "2" with element "button_a"
        // adds button_a_01.jpg, button_a_01.txt, button_a_02.jpg and button_a_02.txt.
        if (countStr.equals("")) countStr = "0";
        int countInt = Integer.parseInt(countStr.trim());
        for (int index = 1; index <= countInt; index++) {
            String name = element + "_" + String.format("%02d", index);
            for (int sheet = 0; sheet < sheets.length; sheet++) {
                addFileName(name + "." + sheets[sheet]);
            }
        }
    }

    /**
     * A letter id such as "A" becomes "button_A", giving button_a.html, button_a.png, button_a.mp3
     * and button_a_pano.jpg, all lowercased.
     */
    private String addButtonNames(String id, int lineIndex) {
        String[] extensions = new String[]{"html", "png", "mp3"};
        // A numeric id is kept as it is, so "3" gives 3.html, 3.png, 3.mp3 and 3_pano.jpg.
        if (GuideConfig.isLetter(id)) id = "button_" + id;
        // add names for page, image and audio
        for (int index = 0; index < extensions.length; index++) {
            addFileName(id + "." + extensions[index]);
        }
        // add name for panorama
        addFileName(id + "_pano.jpg");
        return id;
    }

    /**
     * Returns false only for an END line, which is what stops the loop in prepare(). Every other
     * line returns true, including lines it does not recognise.
     */
    private boolean parseLine(String[] parts, int lineIndex) {
        String id;

        if (parts[0].toUpperCase().equals("END")) {
            return false;
        } else if (parts[0].toUpperCase().equals("DOWNLOAD")) {
            // parts[1] is a full URL; it is downloaded as given and not from baseUrl.
            externalUrls.add(parts[1]);
        } else if (GuideConfig.isNumeric(parts[0]) || GuideConfig.isLetter(parts[0])) {
            id = addButtonNames(parts[0], lineIndex);

            // The third field of a button line is the count of numbered jpg/txt pairs.
            addNumberedNames(parts[2], id);
        } else if (parts[0].toUpperCase().startsWith("REF")) {
            // parts[2] names a png icon unless it is the YOUTUBE or WEB marker.
            if (!(parts[2].toUpperCase().equals("YOUTUBE") ||
                    parts[2].toUpperCase().equals("WEB"))
            ) {
                fileNames.add(parts[2] + ".png");
            }
        } else if (parts[0].toUpperCase().startsWith("BUTTON")) {
            // Each id needs a following field, so the first icon pair needs more than 3 fields and
            // the second needs more than 5.
            if (parts.length > 3) {
                id = parts[2];
                fileNames.add(id + "_0.png");
                fileNames.add(id + "_1.png");
            }

            if (parts.length > 5) {
                id = parts[4];
                fileNames.add(id + "_0.png");
                fileNames.add(id + "_1.png");
            }
        }

        return true;
    }

    /**
     * Each line is given a trailing "\n". A missing or unreadable file gives "", and the MD5 of
     * that still differs from any real manifest's hash.
     */
    private String readFile(String name) {
        String result = "";
        try {
            File f = new File(dir + "/" + name);
            FileInputStream fis = new FileInputStream(f);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(fis));

            //Reading data
            String strLine;
            while ((strLine = reader.readLine()) != null) {
                result += strLine + "\n";
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public void writeManifest() {
        File manFile = new File(dir + "/" + context.getString(R.string.manifest_filename));
        if (manFile.exists()) manFile.delete();
        writeFile(manFile, manifest);
    }

    public void prepare() {
        // This reset to zero is shared with every other instance, because both counters are
        // static.
        totalCount = doneCount = 0;
        fileNames.add("home.jpg");
        fileNames.add("caption.jpg");
        fileNames.add("site.png");

        (new File(dir + "/temp")).mkdirs();

        String[] pages = manifest.split("\n");
        int index = 0;

        // The manifest needs an END line. Each line before it is split on commas and parsed.
        while (parseLine(pages[index].split(","), index))
            index++;

        for (String name : (ArrayList<String>) fileNames)
            queueDownload(baseUrl + "/" + name, name.replace("-", "_"));

        for (String name : (ArrayList<String>) externalUrls)
            queueDownload(name, name.substring(name.lastIndexOf("/") + 1));

        // Set after queueing; skipped names are subtracted because they never produce a
        // completion.
        totalCount = fileNames.size() + externalUrls.size() - skipped.size();
    }

    public File fileFor(String name) {
        return new File(dir + "/" + name);
    }


    public String md5(final String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
            digest = null;
        }
        digest.update(s.getBytes());
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a would give 31
        // hex characters; the loop pads it back to 32.
        String hash = new BigInteger(1, digest.digest()).toString(16);
        while (hash.length() < 32) hash = "0" + hash;
        return hash;
    }

    public String getMessage() {
        return this.message;
    }

    public String getLink() {
        return this.link;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Returns true, and creates the folder, when the folder is missing. It also returns true when
     * no manifest is saved or the saved manifest's hash differs from this instance's manifest.
     */
    public boolean needsFullDownload() {
        File tree = new File(dir);
        File manfile = new File(dir + "/" + context.getString(R.string.manifest_filename));

        // directory does not exist
        if (!tree.exists()) {
            tree.mkdir();
            return true;
        }
        // manifest file does not exist
        if (!manfile.exists()) {
            return true;
        }
        // compare hashes of the saved and the given manifest
        if (!this.isUpToDate(this.manifest)) {
            return true;
        }
        return false;
    }

    public boolean isUpToDate(String onlineManifest) {
        String onlineHash = md5(onlineManifest);
        String savedHash = md5(readFile(context.getString(R.string.manifest_filename)));
        return onlineHash.equals(savedHash);
    }

    public boolean isIncomplete() {
        // required files that must be present
        String[] checkList = new String[]{
                "home.jpg",
                "caption.jpg",
                "button_a.png",
                "button_b.png",
                "button_c.png",
                "button_d.png"
        };
        // Returns true as soon as any of the six required files is missing from the folder root.
        for (String filename : checkList) {
            if (!this.fileFor(filename).exists())
                return true;
        }
        return false;
    }

    public boolean isUpdateAvailable() {
        File tree = new File(dir);
        File manfile = new File(dir + "/" + context.getString(R.string.manifest_filename));

        if (!tree.exists()) {
            tree.mkdir();
            return true;
        }
        if (!manfile.exists()) {
            return true;
        }
        String savedVersion = null;
        // read the version from the saved manifest's first line
        try {
            BufferedReader br = new BufferedReader(new FileReader(manfile));
            String line;
            // Only the saved manifest's first line is read, and its second field is taken as the
            // version.
            if ((line = br.readLine()) != null) {
                String parts[] = line.split(",");
                if (parts.length > 1)
                    savedVersion = parts[1];
            }
            br.close();
        } catch (IOException e) {
            return true;
        }
        // The strings are compared lexicographically, for example "v3" against saved "v2" is
        // greater and means an update is available; a missing saved version also counts as an
        // update.
        return savedVersion == null || this.updatedAt.compareTo(savedVersion) > 0;
    }
}
