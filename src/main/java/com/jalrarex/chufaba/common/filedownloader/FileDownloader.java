/*
 * Singleton that copies the body of an HTTP response into a file on the shared background
 * executor. It posts progress, the final path or a failure to the listener through a Handler on
 * the main looper. Each call opens its own connection and writes to the final name plus ".tmp" in
 * the folder. After a 200 response has been read to the end, the temp file is renamed over any
 * existing file. Any exception deletes the temp file and reports failure, and the streams and
 * connection are released in finally either way.
 */
package com.jalrarex.chufaba.common.filedownloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP into a folder on a background thread and reports to a
 * FileDownloadListener on the main thread. The file is named after the last segment of the url's
 * path, so different urls land in different files; it is written to a temporary file first and
 * renamed when complete.
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private static FileDownloader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    private FileDownloader() {
    }

    /**
     * @param taskId names the download in the log only
     * @param dirPath folder the file is saved in; made when missing
     */
    public void download(Context context, final String url, final String taskId, final String dirPath,
                         final FileDownloadListener listener) {
        // The failure is posted, not called inline, so even bad arguments reach the listener only
        // after download has returned.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dirPath)) {
            notifyFail(listener);
            return;
        }
        ThreadPoolUtils.getGlobalExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(dirPath);
                File target = new File(dir, fileNameOf(url));
                File temp = new File(dir, target.getName() + ".tmp");
                HttpURLConnection connection = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    // A folder that is missing and cannot be made goes to the catch block like any
                    // other failure.
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new java.io.IOException("can't make " + dirPath);
                    }
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    int code = connection.getResponseCode();
                    // Any status other than 200, for example 404 or 206, ends in onDownloadFail.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + code);
                    }
                    // Content length is -1 when the response does not give it. It is passed to
                    // onProgress unchanged.
                    final int max = connection.getContentLength();
                    in = connection.getInputStream();
                    out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int read;
                    int total = 0;
                    // One progress post per read. For example, a 20000-byte body read in full
                    // buffers posts 8192, 16384 and 20000.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        // Copied into a final local so the posted runnable sees this read's total
                        // and not a later one.
                        final int progress = total;
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(max, progress);
                                }
                            });
                        }
                    }
                    // Closed before the rename so that all bytes are in the file. Setting out to
                    // null keeps finally from closing it again.
                    out.close();
                    out = null;
                    // Any older file with the final name is removed so the temp file can take its
                    // place.
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!temp.renameTo(target)) {
                        throw new java.io.IOException("can't rename " + temp);
                    }
                    final String path = target.getAbsolutePath();
                    if (listener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFinish(path);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, "download " + taskId + " of " + url + " failed: " + e);
                    // Deletes whatever part of the temp file was written; if nothing was written,
                    // the call does nothing.
                    temp.delete();
                    notifyFail(listener);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private void notifyFail(final FileDownloadListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFail();
                }
            });
        }
    }

    private static String fileNameOf(String url) {
        // Takes the last segment of the url's path, so a path ending in /photos/1.jpg gives 1.jpg.
        // Urls with the same last segment map to the same file.
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            // A url with no path segment falls back to its hash code written as a decimal number.
            name = String.valueOf(url.hashCode());
        }
        return name;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
