/*
 * Zooms by drawing the Fresco image through an extra Matrix: onDraw concatenates zoomMatrix before
 * the usual drawing. The gesture callbacks change that matrix, and applyMatrix clamps it after
 * each change. The zoom is read back from the matrix's x scale, so scale 1 means the plain
 * fit-center photo. Touches go first to a ScaleGestureDetector, only while zoom is on, and then to
 * a GestureDetector for taps, double taps and drags.
 */
package com.jalrarex.chufaba.common.view.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Photo shown whole (fit center) that can be zoomed with two fingers or a double tap and moved
 * while zoomed. A single tap goes to the PhotoSingleClickListener.
 */
public class DraweePhotoView extends SimpleDraweeView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 4.0f;

    public interface PhotoSingleClickListener {
        void onSingleClick(DraweePhotoView view);
    }

    /**
     * Holds both zoom and pan; the identity matrix is the unzoomed photo.
     */
    private final Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private PhotoSingleClickListener singleClickListener;
    private boolean zoomEnabled = true;

    public DraweePhotoView(Context context) {
        super(context);
        init(context);
    }

    public DraweePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DraweePhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Clamped to 1..4. Example: at scale 3 a pinch factor of 2 gives target 4, so the
                // matrix is scaled by 4/3 about the pinch focus.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                zoomMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Reporting the down as handled lets onTouchEvent claim it, so the view keeps
                // receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) {
                    singleClickListener.onSingleClick(DraweePhotoView.this);
                    return true;
                }
                // Without a listener the tap falls back to the view's ordinary click listener.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) {
                    return false;
                }
                float scale = getScale();
                // Cycles 1 → 2 → 4 → 1 about the tapped point. From 4 the factor is 0.25, and
                // applyMatrix then resets the matrix because the scale is back to 1.
                float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                zoomMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 a drag is left unhandled, so an enclosing pager can turn.
                if (!zoomEnabled || getScale() <= MIN_SCALE) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setSingleClickListener(PhotoSingleClickListener listener) {
        this.singleClickListener = listener;
    }

    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
        if (!enabled) {
            // Turning zoom off also returns to the whole photo.
            resetZoom(false);
        }
    }

    /**
     * Back to the whole photo. animate is accepted for callers; the reset is immediate.
     */
    public void resetZoom(boolean animate) {
        zoomMatrix.reset();
        invalidate();
    }

    /**
     * Called with the decoded size of the photo, from any thread. With adjustBounds the view takes
     * the photo's aspect ratio.
     */
    public void updateImageSize(final int width, final int height, final boolean adjustBounds) {
        // Posted so that the change runs on the view's own thread, and every new photo starts
        // unzoomed.
        post(new Runnable() {
            @Override
            public void run() {
                if (adjustBounds && width > 0 && height > 0) {
                    setAspectRatio((float) width / height);
                }
                resetZoom(false);
            }
        });
    }

    /**
     * The part of the photo now on screen, at the view's size.
     */
    public Bitmap getVisibleRectangleBitmap() {
        // Before layout there is no size to draw at, so null is returned. The copy is made through
        // draw, so it includes the current zoom and pan.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Scale and postScale are always applied equally to both axes, so the x scale alone gives
        // the zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the zoomed photo covering the view: no empty gap opens at an edge while it is larger
     * than the view.
     */
    private void applyMatrix() {
        // Maps the view's bounds through the matrix. Example: at scale 2 a view 100 pixels wide
        // maps to 200 pixels. Dragged 30 pixels right, its left edge is at 30, so dx is -30 and
        // the edge goes back to 0.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        zoomMatrix.mapRect(rect);
        float dx = 0, dy = 0;
        if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
        // Any scale at or below 1 drops the pan as well, leaving the plain photo.
        if (getScale() <= MIN_SCALE) {
            zoomMatrix.reset();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs only while zoom is on; the tap detector always runs, and their
        // results are or-ed.
        boolean handled = false;
        if (zoomEnabled) {
            handled = scaleDetector.onTouchEvent(event);
        }
        handled |= gestureDetector.onTouchEvent(event);
        if (getScale() > MIN_SCALE && getParent() != null) {
            // While zoomed the photo keeps the gesture, so a pager around it does not turn.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Unhandled events still reach the normal view handling, so ordinary clicks keep working.
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The matrix applies only to this drawing pass; restoring returns the canvas to its state
        // before the pass.
        int save = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
