/*
 * Converts drawables to bitmaps and compresses bitmaps into JPEG bytes under a size limit.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * 图片转换
 */
public class BitmapUtils {

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already has a bitmap returns that same bitmap, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, such as a ColorDrawable. Math.max then turns
        // that into a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * JPEG bytes of the bitmap no larger than maxSize: the quality is lowered first, then the
     * bitmap is scaled down until the bytes fit.
     */
    public static byte[] bitmapBytes(Bitmap bitmap, int maxSize) {
        Bitmap current = bitmap;
        int quality = 100;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        current.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // Quality goes 100, 90, …, 10, which is up to nine recompressions. After that, each round
        // scales the bitmap to 3/4 of its size, for example 400x300 → 300x225 → 225x168.
        while (output.size() > maxSize) {
            if (quality > 10) {
                quality -= 10;
            } else {
                // Integer division rounds down, and the minimum of 1 stops a side from reaching 0.
                int width = Math.max(1, current.getWidth() * 3 / 4);
                int height = Math.max(1, current.getHeight() * 3 / 4);
                current = Bitmap.createScaledBitmap(current, width, height, true);
                // At 1x1 the loop stops after one last compression, even if the bytes are still
                // larger than maxSize, for example when maxSize is 0.
                if (width == 1 && height == 1) {
                    output.reset();
                    current.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    break;
                }
            }
            output.reset();
            current.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }
}
