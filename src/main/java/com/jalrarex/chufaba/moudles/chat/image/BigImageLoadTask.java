/*
 * Loads a chat image thumbnail off the main thread and wires it into an ImageView. execute takes
 * seven arguments in a fixed order; decodeImage stores them in fields on the background thread,
 * and showImage reads those fields on the main thread after decoding. A decoded bitmap is shown,
 * cached and made clickable to open the large-image screen, and a received message is acked as
 * read on first view. When nothing was decoded and the message had failed, the message is fetched
 * again on a new thread.
 */
package com.jalrarex.chufaba.moudles.chat.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.ImageUtils;
import com.jalrarex.chufaba.moudles.chat.activity.ShowBigImage;
import com.jalrarex.chufaba.moudles.chat.helper.BitmapCache;
import com.jalrarex.chufaba.moudles.chat.helper.ChatUtils;

import java.io.File;

/**
 * Raw AsyncTask, so parameters arrive as an Object array and the result is cast back to Bitmap in
 * onPostExecute.
 */
public class BigImageLoadTask extends AsyncTask {

    private ImageView imageView = null;

    String localPath = null;
    String imagePath = null;
    String remotePath = null;
    EMMessage.ChatType chatType;
    Activity activity;
    EMMessage message = null;


    @Override
    protected Object doInBackground(Object[] objects) {
        return decodeImage(objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        showImage((Bitmap) o);
    }

    /**
     * Expected order: imagePath, localPath, remotePath, chatType, imageView, activity, message;
     * each is cast, so a wrong order or fewer than seven arguments throws.
     */
    protected Bitmap decodeImage(Object...args) {
        imagePath = (String) args[0];
        localPath = (String) args[1];
        remotePath = (String) args[2];
        chatType = (EMMessage.ChatType) args[3];
        imageView = (ImageView) args[4];
        activity = (Activity) args[5];
        message = (EMMessage) args[6];

        File file = new File(imagePath);
        Bitmap bitmap = null;
        // The file at imagePath is preferred; only messages this user sent fall back to localPath,
        // so a received image with no file at imagePath yields null.
        if (file.exists()) {
            // Asks ImageUtils for a scaled decode with 160 by 160 as the target size.
            bitmap = ImageUtils.decodeScaleImage(imagePath, 160, 160);
        }
        else {
            if (message.direct == EMMessage.Direct.SEND) {
                bitmap = ImageUtils.decodeScaleImage(localPath, 160, 160);
            }
        }

        return bitmap;
    }

    protected void showImage(final Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Cached and tagged under imagePath, so that path both finds the bitmap in BitmapCache
            // and marks which image the view holds.
            BitmapCache.getInstance().putBitmap(imagePath, bitmap);
            imageView.setClickable(true);
            imageView.setTag(imagePath);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (imagePath != null) {
                        Intent intent = new Intent(activity, ShowBigImage.class);
                        File file = new File(localPath);
                        // The large-image screen gets a file Uri when the local file exists, and
                        // otherwise the remote path.
                        if (file.exists()) {
                            Uri uri = Uri.fromFile(file);
                            intent.putExtra("uri", uri);
                        } else {
                            intent.putExtra("remotepath", remotePath);
                        }
                        if (message.getChatType() != EMMessage.ChatType.Chat) {
                        }
                        // isAcked is set before the ack call, so later clicks skip it even if
                        // sending the read receipt throws.
                        if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
                            message.isAcked = true;
                            try {
                                // 看了大图片后发送已读回执给别人
                                EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        activity.startActivity(intent);
                    }

                }
            });
        }
        else {
            // With no bitmap, a failed message is fetched again only while the network is
            // available, and the fetch runs on a new thread rather than the main thread.
            if (message.status == EMMessage.Status.FAIL) {
                if (ChatUtils.isNetworkAvailable(activity)) {
                    Thread pool = new Thread(new Runnable() {
                        public void run() {
                            EMChatManager.getInstance().asyncFetchMessage(message);
                        }
                    });
                    pool.start();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
