/*
 * Downloads URLs to files with OkHttp and runs at most four transfers at once. enqueue adds
 * DownloadTask objects to a concurrent queue. A background thread, started by the constructor,
 * polls that queue every 50 ms and hands each task to process, which increments a shared counter
 * and starts an asynchronous call. Each completion path writes the result into the task with
 * setStatus, notifies the listener, and decrements the counter, which frees a slot. cancel stops
 * only the worker thread; calls already started keep running and still report.
 */
package app.util;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okio.BufferedSink;
import okio.Okio;

public class DownloadQueue {
    private final int maxConcurrent  = 4;
    private DownloadListener listener;
    private Queue pending = new ConcurrentLinkedQueue();
    private Thread worker;
    /**
     * The counter is static, so every DownloadQueue instance shares it; updates lock on
     * DownloadQueue.class.
     */
    private static Integer activeDownloads;
    public static final String TAG = "DownloadQueue";


    private void process(final DownloadTask task) {

        synchronized (DownloadQueue.class) {
            activeDownloads = activeDownloads + 1;
        }

        try {
            Request request = new Request.Builder().url(task.getUrl()).build();

            // Example: for the path /data/x/a.jpg the name is a.jpg, and cutting its 5 characters
            // leaves /data/x/ as the folder.
            final File file = new File(task.getPath());
            // parent folder: the absolute path with the file name cut off
            final File folder = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()));

            Log.d(TAG, "processing " + file.getName());
            // enqueue returns at once and runs the callback on OkHttp's threads, so process
            // finishes quickly and the worker can start the next task while this one is in flight.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse( Call call,  Response response) {
                    try  {
                        // isSuccessful means a 2xx code. Any other code is only logged, and the
                        // task's status is left as it was.
                        if (!response.isSuccessful()) {
                            Log.d("Downloader", response.code() + " for " + file.getName());
                        } else {
                            // mkdir creates only the last directory, so the folder's parent must
                            // already exist.
                            if (folder.exists() || folder.mkdir()) {
                                if (file.exists() && !file.delete()) {
                                    task.setStatus(-1, "Error delete existing file " + file.getAbsolutePath());
                                } else if (!file.createNewFile()) {
                                    task.setStatus(-1, "Error create file " + file.getAbsolutePath());
                                } else {
                                    BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
                                    try {
                                        // Streams the body straight into the file. The finally
                                        // block closes the sink even when the copy throws, and
                                        // that exception then sets status -1 below.
                                        bufferedSink.writeAll(response.body().source());
                                    } finally {
                                        bufferedSink.close();
                                    }
                                    // Status 0 with a null message marks success; every failure
                                    // path uses -1 with a message.
                                    task.setStatus(0, null);
                                }

                            } else {
                                task.setStatus(-1, "Error create folder " + folder.getAbsolutePath());
                            }
                        }
                    } catch (Exception e){
                        Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
                        task.setStatus(-1, e.getLocalizedMessage());
                    }

                    if(listener!=null){
                        listener.onComplete(task);
                    }

                    synchronized (DownloadQueue.class) {
                        activeDownloads--;
                    }

                }

                @Override
                public void onFailure( Call call,  IOException e) {
                    task.setStatus(-1,e.getLocalizedMessage());

                    if(listener!=null){
                        listener.onComplete(task);
                    }

                    synchronized (DownloadQueue.class) {
                        activeDownloads--;
                    }


                }
            });
        } catch (Exception e) {
            // Reached when setting up the call throws, for example on a malformed URL. The counter
            // incremented above is still released here.
            task.setStatus(-1,e.getLocalizedMessage());
            if(listener!=null){
                listener.onComplete(task);
            }
            synchronized (DownloadQueue.class) {
                activeDownloads--;
            }

        }

    }


    /**
     * Returns the result of add on the queue. When a slot is free, the worker picks the task
     * up within about 50 ms.
     */
    public boolean enqueue(DownloadTask task){
        return pending.add(task);
    }

    public void cancel(){
        worker.interrupt();
        Log.d(TAG,"Cancelled");
    }

    public DownloadQueue(DownloadListener listener){
        this.listener = listener;
        activeDownloads = 0;
        worker = new Thread(new Runnable() {
            @Override
            public void run(){

                while(true){
                    try {
                        if(worker.isInterrupted()){
                            return;
                        }
                        if(activeDownloads >= maxConcurrent){
                            // Most interrupts from cancel arrive during a sleep; they raise
                            // InterruptedException, and the catch below ends the loop.
                            Thread.sleep(50);
                            continue;
                        }
                        DownloadTask task = (DownloadTask) pending.poll();
                        if(task==null){
                            Thread.sleep(50);
                            continue;
                        }
                        process(task);
                    } catch (InterruptedException e) {
                        return;
                    }catch (Exception e){
                        Log.e(TAG,String.valueOf(e.getLocalizedMessage()));
                    }
                }
            }
        });
        worker.start();
    }
}
