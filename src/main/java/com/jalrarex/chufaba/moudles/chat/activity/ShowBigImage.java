/*
 * Shows one chat picture full screen in a zoomable PhotoView and closes on a tap. onCreate picks
 * the source in this order: a local file from the "uri" extra that still exists, a copy already
 * saved at the path ImagePaths derives from "remotepath", or a download of "remotepath" on a
 * background thread. With neither extra it shows a placeholder drawable. Every file that is shown,
 * downloaded or not, goes through showLocalImage, which uses a decoded bitmap from BitmapCache
 * when there is one and otherwise hands the file to PhotoLoadTask sized to the screen.
 */
package com.jalrarex.chufaba.moudles.chat.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.helper.BitmapCache;
import com.jalrarex.chufaba.moudles.chat.helper.ImagePaths;
import com.jalrarex.chufaba.moudles.chat.image.PhotoLoadTask;
import com.jalrarex.chufaba.moudles.chat.widget.photoview.PhotoView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 聊天大图：a local picture comes as the "uri" extra, a picture not yet on the device as
 * "remotepath"; the latter is downloaded into the chat image folder first. A tap closes the screen.
 */
public class ShowBigImage extends BaseActivity {

    private static final String TAG = ShowBigImage.class.getName();

    private PhotoView photoView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewNoToolbar(R.layout.chat_show_big_image);
        photoView = (PhotoView) findViewById(R.id.chat_big_image_photo_view);
        progressBar = (ProgressBar) findViewById(R.id.chat_big_image_progress);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Uri uri = getIntent().getParcelableExtra("uri");
        String remotePath = getIntent().getStringExtra("remotepath");
        // The uri is used only when it points to a file that still exists; a uri whose file is
        // gone falls through to remotepath.
        if (uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
            showLocalImage(uri.getPath());
        } else if (!StringUtils2.isBlank(remotePath)) {
            // The local path is derived from the remote one, so a picture downloaded once is found
            // here the next time the screen opens and is not fetched again.
            String localPath = ImagePaths.getImageFilePath(remotePath);
            if (new File(localPath).exists()) {
                showLocalImage(localPath);
            } else {
                downloadImage(remotePath, localPath);
            }
        } else {
            photoView.setImageResource(R.drawable.signin_local_gallry);
        }
    }

    private void showLocalImage(String path) {
        Bitmap bitmap = BitmapCache.getInstance().getBitmap(path);
        // A cache hit is shown at once with the spinner hidden; on a miss, PhotoLoadTask gets the
        // path, the views and the screen size to load the file.
        if (bitmap != null) {
            progressBar.setVisibility(View.INVISIBLE);
            photoView.setImageBitmap(bitmap);
        } else {
            // PhotoLoadTask ignores its arguments.
            new PhotoLoadTask(this, path, photoView, progressBar, DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight())
                    .execute((Object[]) new Void[0]);
        }
    }

    private void downloadImage(final String remotePath, final String localPath) {
        progressBar.setVisibility(View.VISIBLE);
        // The handler posts to the main looper so the result is applied on the UI thread and the
        // views are never touched from the download thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(remotePath, localPath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed during the download; then no view is updated,
                        // but a finished file stays saved for the next open.
                        if (isFinishing()) {
                            return;
                        }
                        if (ok) {
                            showLocalImage(localPath);
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            photoView.setImageResource(R.drawable.signin_local_gallry);
                            ToastUtils.showMessage("图片下载失败");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Writes to a temporary file and renames it, so a broken download leaves no partial picture.
     */
    private static boolean download(String remotePath, String localPath) {
        File target = new File(localPath);
        // The temp file sits next to the target, named as the target plus ".tmp", so the final
        // step is a rename inside one folder.
        File temp = new File(localPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            // mkdirs creates the chat image folder on first use; if the folder cannot be made,
            // opening the temp file fails and the catch returns false.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            connection = (HttpURLConnection) new URL(remotePath).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Only a 200 answer is saved; any other status returns false before a file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing in this finally releases the streams even when a read or write throws,
                // before the outer catch deletes the temp file.
                out.close();
                in.close();
            }
            // The picture appears under its final name only once it is fully written; a failed
            // rename returns false.
            return temp.renameTo(target);
        } catch (Exception e) {
            // Any network or file error is logged, the partial temp file is deleted and false is
            // returned, which the caller turns into the placeholder and a toast.
            LogUtils.error(TAG, e.toString());
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
