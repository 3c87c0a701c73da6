/*
 * Downloads one URL into one file, set up through chained setters and run by start. start requires
 * both to be set and skips the network when the file already exists, reporting success at once.
 * Otherwise it runs the optional before hook on the caller's thread, then hands the transfer to
 * ThreadUtil.start. The listener hears the result from whichever thread ran that step, and cancel
 * only silences the listener.
 */
package com.lorlabex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: 下载文件 helper
 */
public class DownloadHelper {
    private String srcUrl;
    private File output;
    private Runnable threadBefore;
    private DownloadDoneListener listener;
    /**
     * Flag array of the latest start, captured by its task. cancel sets this array only, so a
     * later start, which swaps in a new one, leaves an earlier run uncancelled.
     */
    private boolean[] cancelSwitch;

    public DownloadHelper url(String imageUrl) {
        this.srcUrl = imageUrl;
        return this;
    }

    public DownloadHelper output(File output) {
        this.output = output;
        return this;
    }

    public DownloadHelper doneListener(DownloadDoneListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadHelper before(Runnable before) {
        this.threadBefore = before;
        return this;
    }

    public void start() {
        if (srcUrl == null) {
            throw new NullPointerException("srcUrl == null");
        }

        if (output == null) {
            throw new NullPointerException("output == null");
        }

        boolean[] flag = new boolean[]{false};
        this.cancelSwitch = flag;

        // An existing output counts as done. The listener is called with true on the caller's
        // thread, and neither the before hook nor any request runs.
        if (FileUtil.isExistsFile(output)) {
            KGLog.d("[sdk-log-tools]", "[DownloadHelper | start] ==> already existing this image file");
            if (listener != null && !flag[0]) {
                listener.onThreadDownloadDone(true, output);
            }
            return;
        }

        if (threadBefore != null) {
            threadBefore.run();
        }

        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                FileUtil.createFile(output);

                HttpURLConnection conn = null;
                InputStream input = null;
                FileOutputStream fos = null;

                try {
                    conn = (HttpURLConnection) (new URL(srcUrl).openConnection());
                    // Only connecting is bounded, to 5000 ms; no read timeout is set on this
                    // connection.
                    conn.setConnectTimeout(5000);

                    input = conn.getInputStream();
                    // Opening the output stream truncates the file; a failed download deletes it
                    // below, so a later start downloads again.
                    fos = new FileOutputStream(output);

                    byte[] buff = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream, writing
                    // only the length each read returned.
                    while ((length = input.read(buff)) != -1) {
                        fos.write(buff, 0, length);
                    }

                    KGLog.d("[sdk-log-tools]", "[DownloadHelper | start] ==> Image download success");
                    if (listener != null && !flag[0]) {
                        listener.onThreadDownloadDone(true, output);
                    }

                } catch (Exception e) {
                    // Any exception, from a malformed URL to a broken stream, ends up here, and
                    // the listener gets false.
                    KGLog.w("[sdk-log-tools]", "[DownloadHelper | start] ==> Image download failed", e);
                    FileUtil.delete(output);
                    if (listener != null && !flag[0]) {
                        listener.onThreadDownloadDone(false, output);
                    }
                } finally {
                    // Runs on both paths, so the streams close and the connection is dropped
                    // whether the copy succeeded or not.
                    KGTools.closeIO(input, fos);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Stops no transfer; it only keeps the latest start's listener from being called. Before any
     * start it does nothing.
     */
    public void cancel() {
        if (cancelSwitch != null) {
            cancelSwitch[0] = true;
        }
    }

    public interface DownloadDoneListener {
        void onThreadDownloadDone(boolean result, File output);
    }

}
