/*
 * Fresco postprocessor that blurs a decoded image. It shrinks the image by the sampling factor,
 * blurs the small copy with a RenderScript blur intrinsic, scales it back to the first bitmap's
 * size and hands the result to the base class. Blurring the reduced copy keeps the work small, and
 * a larger sampling value makes the result look softer.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BlurPostprocessor extends BasePostprocessor {
    private Context context;
    // 虚化强度
    private int radius;
    // 取样率
    private int sampling;

    private static int DEFAULT_RADIUS = 25;
    private static int DEFAULT_SAMPLING = 1;

    /**
     * The application context is kept, so holding this postprocessor does not pin an Activity.
     */
    public BlurPostprocessor(Context context, int radius, int sampling) {
        this.context = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public void process(Bitmap sourceBitmap, Bitmap destBitmap) {
        // Sampling must be at least 1, because the integer division below throws on 0. For
        // example, a 1080x720 bitmap with sampling 4 is blurred at 270x180.
        int width = destBitmap.getWidth();
        int height = destBitmap.getHeight();
        // 取样缩小
        Bitmap sentBitmap = Bitmap.createBitmap(width/sampling, height/sampling,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sentBitmap);
        canvas.scale(1/(float)sampling, 1/(float)sampling);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale instead of dropping pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(destBitmap, 0, 0, paint);

        // A new RenderScript context is created for each image and destroyed after its copy is
        // taken.
        RenderScript render = RenderScript.create(context);
        Allocation overlayAlloc = Allocation.createFromBitmap(render, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation blurOutAlloc = Allocation.createTyped(render, overlayAlloc.getType());

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(render, Element.U8_4(render));
        blur.setInput(overlayAlloc);
        // The radius is passed through unchanged, so it must already lie in the intrinsic's (0,
        // 25] range.
        blur.setRadius(radius);
        blur.forEach(blurOutAlloc);

        blurOutAlloc.copyTo(sentBitmap);
        // 取样放回
        Bitmap outBitmap = Bitmap.createScaledBitmap(sentBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
        sentBitmap.recycle();
        render.destroy();
        // The blurred, rescaled bitmap goes to the base implementation as its second argument,
        // with the first bitmap as the first.
        super.process(sourceBitmap, outBitmap);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        // Results are cached by radius and sampling, so instances with equal values share cache
        // entries.
        return new SimpleCacheKey("radius=" + radius + ",sampling=" + sampling);
    }
}
