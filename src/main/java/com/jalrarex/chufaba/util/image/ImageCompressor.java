package com.jalrarex.chufaba.util.image;

import android.graphics.BitmapFactory;

import com.jalrarex.chufaba.util.ThreadPoolUtils;

import java.io.File;

/**
 * Stores a picture among the user images in the background, compressing it when it is large
 * (see ImageUtils.UserImage.copyAsUserImage), and reports the stored picture's size.
 */
public class ImageCompressor {

    /**
     * Called on the worker thread. onCopied: the picture is stored as target; onCompressed: it
     * could not be stored, and the size is that of the source.
     */
    public interface CompressCallback {
        void onCopied(String source, String target, int width, int height);

        void onCompressed(String source, String target, int width, int height);
    }

    public static void compressAsync(final String source, final String targetName, final boolean deleteSource,
                                     final CompressCallback callback) {
        ThreadPoolUtils.getGlobalExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean stored = ImageUtils.UserImage.copyAsUserImage(source, targetName, deleteSource);
                if (callback != null) {
                    if (stored) {
                        int[] size = size(ImageUtils.UserImage.getUserImageDir() + targetName);
                        callback.onCopied(source, targetName, size[0], size[1]);
                    } else {
                        int[] size = size(source);
                        callback.onCompressed(source, targetName, size[0], size[1]);
                    }
                }
            }
        });
    }

    private static int[] size(String path) {
        if (path == null || !new File(path).exists()) {
            return new int[]{0, 0};
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
