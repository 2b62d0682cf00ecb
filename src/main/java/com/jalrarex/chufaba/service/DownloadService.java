/*
 * Handles each start request on the IntentService worker thread, one at a time. It picks a file
 * name from the url, saves the response body into the download folder, sends percentage broadcasts
 * while copying, and ends with one completion broadcast. A failed download reports false with a
 * null path, and on an IOException the partial file is deleted. lastSavedPath changes only on
 * success.
 */
package com.jalrarex.chufaba.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file (an update package) per start into the app's download folder. While it runs
 * it reports the percentage on "com.jalrarex.chufaba.update" (extra "progress"); at the end it
 * sends ACTION_DOWNLOAD_OVER with the url, the result and the saved path. Both go out as local
 * broadcasts.
 */
public class DownloadService extends IntentService {
    /**
     * Also names the service's worker thread, through super(TAG).
     */
    private static final String TAG = "DownloadService";

    public static final String ACTION_DOWNLOAD_OVER = "com.jalrarex.chufaba.action.DOWNLOAD_OVER";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.jalrarex.chufaba.update";
    public static final String EXTRA_DOWNLOAD_URL = "download_url";
    public static final String EXTRA_DEFAULT_NAME = "default_name";
    public static final String EXTRA_DOWNLOAD_RESULT = "download_result";
    public static final String EXTRA_DOWNLOADED_FILENAME = "downloaded_filename";
    public static final String EXTRA_PROGRESS = "progress";

    /**
     * The path of the last file saved, set once its download completes.
     */
    public static String lastSavedPath;

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a blank url ends the request silently: no completion broadcast is sent.
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        if (StringUtils2.isBlank(url)) {
            return;
        }
        // A later download with the same name overwrites the earlier file, since FileOutputStream
        // truncates it.
        File file = new File(getDownloadDir(), fileName(url, intent.getStringExtra(EXTRA_DEFAULT_NAME)));
        boolean result = download(url, file);
        if (result) {
            lastSavedPath = file.getAbsolutePath();
        }
        Intent over = new Intent(ACTION_DOWNLOAD_OVER);
        over.putExtra(EXTRA_DOWNLOAD_URL, url);
        over.putExtra(EXTRA_DOWNLOAD_RESULT, result);
        // Receivers should check EXTRA_DOWNLOAD_RESULT first, since the path is null whenever it
        // is false.
        over.putExtra(EXTRA_DOWNLOADED_FILENAME, result ? file.getAbsolutePath() : null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(over);
    }

    private File getDownloadDir() {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder is used then.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(getFilesDir(), "download");
        }
        if (!dir.exists()) {
            // If mkdirs fails, opening the output file throws and download returns false.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The last path segment of the url, or the default name when the url has none.
     */
    private static String fileName(String url, String defaultName) {
        String name = Uri.parse(url).getLastPathSegment();
        if (StringUtils2.isBlank(name)) {
            name = StringUtils2.isBlank(defaultName) ? "download" : defaultName;
        }
        return name;
    }

    private boolean download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Rejected before the output file is opened, so an error response creates no file.
            if (code < 200 || code >= 300) {
                LogUtils.warn(TAG, "download " + url + ": " + code);
                return false;
            }
            // This is -1 when the server sends no length. In that case no percentage broadcasts go
            // out, only the final 100.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Example: 1,000,000 of 4,000,000 bytes gives 25. The math is done in
                        // long, so done * 100 does not overflow an int for large files.
                        int progress = (int) (done * 100 / total);
                        // Sends each percentage once and holds back 100 until the file is closed,
                        // so 100 only ever follows a complete saved file.
                        if (progress != lastProgress && progress < 100) {
                            lastProgress = progress;
                            sendProgress(progress);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            lastSavedPath = file.getAbsolutePath();
            sendProgress(100);
            return true;
        } catch (IOException e) {
            LogUtils.warn(TAG, "download " + url + ": " + e);
            // Removes a partial file so it is not taken for a finished download. This branch also
            // covers connect failures and timeouts.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(int progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
