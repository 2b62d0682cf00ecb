/*
 * Fresco postprocessor that builds a blurred reflection. It takes the middle half of the columns
 * from the bottom rows of the source and flips them vertically into a new bitmap from the
 * pipeline's factory. Then it blurs that bitmap in place with a RenderScript intrinsic and returns
 * it. The reflection's height is the source height divided by an integer spacing ratio.
 */
package com.jalrarex.chufaba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class ReflectionBlurPostprocessor extends BasePostprocessor {
    private Context context;
    // 虚化强度
    private int radius;
    // 取样率
    private int sampling;

    private static int DEFAULT_RADIUS = 25;
    private static int DEFAULT_SAMPLING = 1;

    public ReflectionBlurPostprocessor(Context context, int radius, int sampling) {
        this.context = context.getApplicationContext();
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
        // Integer division of the two converted sizes, so the ratio is truncated to a whole
        // number.
        int SPACING = DisplayUtil.dpToPx(200.0F) / DisplayUtil.dpToPx(56.0F);

        // The reflection covers the bottom height/SPACING rows of the source.
        int heightLeft = sourceBitmap.getHeight() / SPACING;

        CloseableReference<Bitmap> bitmapRef = bitmapFactory.createBitmap(sourceBitmap.getWidth() / 2, heightLeft);

        try {
            Bitmap dstBitmap = bitmapRef.get();
            int margin = sourceBitmap.getHeight() - dstBitmap.getHeight();
            // Left edge of the middle half: for width 800 this is 400 - 200 = 200, so columns 200
            // to 599 are copied.
            int marginX = sourceBitmap.getWidth() / 2 - sourceBitmap.getWidth() / 4;

            // 取原图底部中间区域上下翻转作为倒影
            for (int i = 0; i < dstBitmap.getWidth(); i++) {
                for (int j = 0; j < dstBitmap.getHeight(); j++) {
                    // Row j reads source row height-1-j, so the first output row is the source's
                    // last row.
                    dstBitmap.setPixel(i, j, sourceBitmap.getPixel(i + marginX, sourceBitmap.getHeight() - 1 - j));
                }
            }

            RenderScript render = RenderScript.create(context);
            Allocation overlayAlloc = Allocation.createFromBitmap(render, dstBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation blurOutAlloc = Allocation.createTyped(render, overlayAlloc.getType());

            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(render, Element.U8_4(render));
            blur.setInput(overlayAlloc);
            // The radius must lie in the intrinsic's (0, 25] range.
            blur.setRadius(radius);
            blur.forEach(blurOutAlloc);

            // The blur output overwrites the reflection bitmap, which is the one returned.
            blurOutAlloc.copyTo(dstBitmap);
            render.destroy();
            // The caller gets its own cloned reference; the finally block then closes the local
            // one, so the bitmap stays alive only through the returned reference.
            return CloseableReference.cloneOrNull(bitmapRef);
        } finally {
            CloseableReference.closeSafely(bitmapRef);
        }
    }
}
