/*
 * A Fresco drawee view. Each displayImage overload sets options on the hierarchy and then goes
 * through load(), which builds an image request, resized if asked. Each shape setter rebuilds the
 * rounding through applyShape(), so the setters can be called in any order. The static
 * downloadImage fetches a bitmap over HttpURLConnection on a new thread and reports the result on
 * the main thread.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image view that loads an address through Fresco, optionally decoded at a given size, with
 * placeholder and failure images and a circle or rounded-corner shape.
 */
public class NetworkImageView extends SimpleDraweeView {

    public static final int SHAPE_NONE = 0;
    public static final int SHAPE_CIRCLE = 1;
    public static final int SHAPE_ROUND_RECT = 2;

    /**
     * Fade length in milliseconds, used when fadeIn is true.
     */
    private static final int FADE_DURATION = 300;

    /**
     * With these defaults, the view starts with no rounding and no border.
     */
    private int shape = SHAPE_NONE;
    private int radius;
    private int borderWidth;
    private int borderColor;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * SHAPE_NONE, SHAPE_CIRCLE or SHAPE_ROUND_RECT (corners of setRadius).
     */
    public void setShape(int shape) {
        this.shape = shape;
        applyShape();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        applyShape();
    }

    /**
     * Border drawn around the circle or rounded shape.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        applyShape();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        applyShape();
    }

    private void applyShape() {
        // Null rounding params remove any rounding from the hierarchy. SHAPE_ROUND_RECT with
        // radius 0 or less falls back to null.
        RoundingParams params = null;
        if (shape == SHAPE_CIRCLE) {
            params = RoundingParams.asCircle();
        } else if (shape == SHAPE_ROUND_RECT && radius > 0) {
            params = RoundingParams.fromCornersRadius(radius);
        }
        // A border is drawn only together with a shape, and only when its width is positive.
        if (params != null && borderWidth > 0) {
            params.setBorder(borderColor, borderWidth);
        }
        getHierarchy().setRoundingParams(params);
    }

    public void displayImage(String url) {
        // A size of 0x0 means no resize, and fadeIn false sets the fade duration to 0.
        displayImage(url, 0, 0, false);
    }

    public void displayImage(String url, boolean fadeIn) {
        displayImage(url, 0, 0, fadeIn);
    }

    /**
     * Decodes the image at width x height pixels (0 keeps its own size).
     */
    public void displayImage(String url, int width, int height, boolean fadeIn) {
        // The fade duration stays on the hierarchy and applies to later loads until it is set
        // again.
        getHierarchy().setFadeDuration(fadeIn ? FADE_DURATION : 0);
        // An empty or null url clears the controller instead of sending a request.
        load(TextUtils.isEmpty(url) ? null : Uri.parse(url), width, height);
    }

    public void displayImage(String url, int placeholderResId, int failureResId) {
        displayImage(url, placeholderResId, failureResId, 0, 0);
    }

    public void displayImage(String url, int placeholderResId, int failureResId, int width, int height) {
        // A value of 0 keeps whatever placeholder or failure image the hierarchy already has.
        // Values that are set persist for later calls.
        if (placeholderResId != 0) {
            getHierarchy().setPlaceholderImage(placeholderResId);
        }
        if (failureResId != 0) {
            getHierarchy().setFailureImage(failureResId);
        }
        displayImage(url, width, height, false);
    }

    public void displayImage(String url, int placeholderResId, int width, int height, ImageView.ScaleType scaleType) {
        ScalingUtils.ScaleType frescoScaleType = toFrescoScaleType(scaleType);
        if (placeholderResId != 0) {
            getHierarchy().setPlaceholderImage(placeholderResId, frescoScaleType);
        }
        // The mapped scale type is also applied to the loaded image, not only to the placeholder.
        getHierarchy().setActualImageScaleType(frescoScaleType);
        displayImage(url, width, height, false);
    }

    public void displayImage(int resId) {
        // Leaves the current fade, shape and controller settings on the hierarchy untouched.
        setActualImageResource(resId);
    }

    public void displayImage(Uri uri) {
        // Loads at full size with the fade duration last set.
        load(uri, 0, 0);
    }

    private void load(Uri uri, int width, int height) {
        if (uri == null) {
            setController(null);
            return;
        }
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Both sides must be positive, so 200x0 loads at full size. ResizeOptions downsamples at
        // decode time.
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = builder.build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(getController())
                .build();
        setController(controller);
    }

    private static ScalingUtils.ScaleType toFrescoScaleType(ImageView.ScaleType scaleType) {
        // A null type, and any type not listed below such as MATRIX, maps to CENTER_CROP.
        if (scaleType == null) {
            return ScalingUtils.ScaleType.CENTER_CROP;
        }
        switch (scaleType) {
            case CENTER:
                return ScalingUtils.ScaleType.CENTER;
            case CENTER_INSIDE:
                return ScalingUtils.ScaleType.CENTER_INSIDE;
            case FIT_CENTER:
                return ScalingUtils.ScaleType.FIT_CENTER;
            case FIT_START:
                return ScalingUtils.ScaleType.FIT_START;
            case FIT_END:
                return ScalingUtils.ScaleType.FIT_END;
            case FIT_XY:
                return ScalingUtils.ScaleType.FIT_XY;
            default:
                return ScalingUtils.ScaleType.CENTER_CROP;
        }
    }

    /**
     * Fetches the image at url in the background and hands the decoded bitmap to the listener
     * on the main thread. useCache lets the connection answer from the http cache.
     */
    public static void downloadImage(Context context, final String url, final boolean useCache, final DownloadListener listener) {
        // The handler is bound to the main looper, so downloadImage can be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, with no pooling or cancelling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setUseCaches(useCache);
                    // The connect and read waits are each limited to 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // For error statuses such as 404, getInputStream throws, and the failure path
                    // below handles it.
                    InputStream in = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // decodeStream returns null for data it cannot decode. This is turned into an
                    // error so the listener gets downloadFailure instead of a null bitmap.
                    if (bitmap == null) {
                        error = new IllegalStateException("not an image: " + url);
                    }
                } catch (Throwable e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Copied into final locals so the posted Runnable can capture them.
                final Bitmap result = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener, the download still runs and its result is dropped.
                        if (listener == null) {
                            return;
                        }
                        if (failure != null) {
                            listener.downloadFailure(failure);
                        } else {
                            listener.downloadFinish(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Exactly one of these methods is called for each download, always on the main thread.
     */
    public interface DownloadListener {
        void downloadFinish(Bitmap bitmap);

        void downloadFailure(Throwable error);
    }
}
