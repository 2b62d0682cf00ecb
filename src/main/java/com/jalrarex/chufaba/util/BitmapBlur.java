/*
 * Blurs bitmaps through one RenderScript context, held by a lazily created singleton. blur passes
 * the input to ImageUtils.compressBitmap and converts the result to ARGB_8888 when needed, so it
 * matches the four-byte U8_4 element the blur intrinsic uses. It then blurs into a new ARGB_8888
 * bitmap and recycles the intermediate according to needRecycle. release drops the singleton and
 * tears its context down on a background thread, so the next getInstance builds a fresh context.
 */
package com.jalrarex.chufaba.util;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class BitmapBlur {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BitmapBlur instance;
    private static final Object LOCK = new Object();
    private RenderScript renderScript;

    private BitmapBlur() {
        renderScript = RenderScript.create(ChufabaApplication.getContext());
    }

    public static BitmapBlur getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BitmapBlur();
                }
            }
        }
        return instance;
    }

    public void release() {
        instance = null;
        // finish waits for queued RenderScript work before destroy frees the context; running both
        // on a new thread keeps that wait off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                renderScript.finish();
                renderScript.destroy();
            }
        }.start();
    }

    /**
     * @param needRecycle 是否创建新的Bitmap，当originBitmap还需使用时设置为true
     */
    public Bitmap blur(Bitmap originBitmap, boolean needRecycle) {
        // -1 is not a positive radius, so the three-argument overload falls back to its default
        // radius.
        return blur(originBitmap, -1, needRecycle);
    }

    public Bitmap blur(Bitmap originBitmap, float radius, boolean needRecycle) {
        try {
            Bitmap inputBitmap = ImageUtils.compressBitmap(originBitmap, 128, needRecycle);
            if (inputBitmap == null) {
                return null;
            }

            // 只有未新建且调用方仍需使用原图时才不回收
            needRecycle = inputBitmap != originBitmap || needRecycle;
            // From here on, needRecycle is true when compressBitmap returned a different bitmap or
            // the caller passed true. For example, the same bitmap with false leaves the caller's
            // bitmap alone, while the same bitmap with true lets the last step recycle it.
            Bitmap outputBitmap;
            // Only the copy from a non-ARGB_8888 bitmap reaches the RenderScript allocation, so
            // the U8_4 element matches the pixel layout.
            if (inputBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                outputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);

                if (needRecycle && outputBitmap != inputBitmap && !inputBitmap.isRecycled()) {
                    inputBitmap.recycle();
                }

                // The copy is owned by this method, so it is recycled once blurring is done.
                needRecycle = true;
            } else {
                outputBitmap = inputBitmap;
            }

            Allocation inAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
            Bitmap blurOutputBitmap = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation outAllocation = Allocation.createFromBitmap(renderScript, blurOutputBitmap);

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // ScriptIntrinsicBlur accepts radii in (0, 25]: 40 is clamped to 25, while 0 or the -1
            // from the two-argument overload becomes 10.8.
            if (radius > 0f) {
                blur.setRadius(radius > 25f ? 25f : radius);
            } else {
                blur.setRadius(10.8f);
            }
            blur.setInput(inAllocation);
            blur.forEach(outAllocation);

            // The pixels stay in the output allocation until copyTo; the allocations and the
            // script are destroyed only after that copy.
            outAllocation.copyTo(blurOutputBitmap);
            inAllocation.destroy();
            outAllocation.destroy();
            blur.destroy();

            // Only the intermediate is recycled; the returned blurOutputBitmap is always newly
            // created and belongs to the caller.
            if (needRecycle && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
            }

            return blurOutputBitmap;
        } finally {

        }
    }
}
