/*
 * Displays a picture with pinch zoom and drag. The transform on screen is baseMatrix, which fits
 * and centres the drawable whenever the drawable or the view size changes, followed by suppMatrix,
 * which collects the user's zoom and pan. applyMatrix combines the two into drawMatrix for
 * ImageView. onTouchEvent tracks taps for click detection and passes every event to TouchDetector,
 * which calls back onScale and onDrag. After each change, checkBounds corrects suppMatrix so the
 * picture stays centred or covers the view.
 */
package com.jalrarex.chufaba.moudles.chat.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView for a full-screen picture: fits the image in the view, zooms with two fingers between
 * 1x and MAX_SCALE and drags the zoomed image within its edges. A tap without drag or pinch counts
 * as a click.
 */
public class PhotoView extends ImageView implements TouchDetector.GestureListener {

    /**
     * Bounds on suppMatrix's scale, that is, zoom relative to the fitted size: 1 is the fitted
     * picture and 3 is three times that.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * These scratch objects are reused on every call instead of being allocated per touch event.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private TouchDetector touchDetector;
    private float touchSlop;
    private float downX;
    private float downY;
    /**
     * Set once the current gesture goes past touchSlop or adds a second finger; a set flag blocks
     * the click on ACTION_UP.
     */
    private boolean moved;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ImageView applies setImageMatrix only with the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        touchDetector = TouchDetector.create(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Runs once the fields exist, which also fits a drawable that was already set while
        // ImageView's constructor ran.
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable drops any zoom and is fitted again.
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size, such as after a rotation, refits the picture and drops any zoom.
        updateBaseMatrix();
    }

    /**
     * Fits the drawable into the view, centred, and drops any zoom.
     */
    private void updateBaseMatrix() {
        // Called by ImageView's constructor before the fields of this class exist.
        if (suppMatrix == null) {
            return;
        }
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable, no intrinsic size, or no laid-out size yet, baseMatrix stays the
        // identity.
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // CENTER keeps the aspect ratio: a 2000x1000 image in a 1000x1000 view is scaled by
            // 0.5 to 1000x500 and moved down 250.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // suppMatrix only ever receives uniform scales and translations, so MSCALE_X is its zoom
        // factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving past the slop on either axis marks the gesture as a move.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                // A click needs a finger that did not move and no pinch still in progress.
                if (!moved && !touchDetector.isInProgress()) {
                    performClick();
                }
                break;
        }
        // Every event reaches the detector after the click bookkeeping, and returning true keeps
        // the rest of the gesture coming to this view.
        touchDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Keeps the total zoom within [MIN_SCALE, MAX_SCALE].
        if (scale * scaleFactor > MAX_SCALE) {
            // Example: at 2.5x, a factor of 1.5 would give 3.75, so it is cut to 3 / 2.5 = 1.2.
            scaleFactor = MAX_SCALE / scale;
        } else if (scale * scaleFactor < MIN_SCALE) {
            scaleFactor = MIN_SCALE / scale;
        }
        suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        checkBounds();
        applyMatrix();
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drag steps that arrive while a pinch is in progress are dropped.
        if (touchDetector.isInProgress()) {
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        checkBounds();
        applyMatrix();
    }

    /**
     * A fling ends the drag where it is; the image does not keep moving.
     */
    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // The same product that applyMatrix builds, mapped onto the drawable's bounds to find
        // where the picture sits in view coordinates.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * An image smaller than the view is centred; a larger one may not leave a gap at its edges.
     */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float deltaX = 0;
        float deltaY = 0;
        // Example: in a view 1000 tall, a picture 500 tall with top 100 gets deltaY = 250 - 100 =
        // 150, which centres it; a taller picture with top 40 moves up 40, and one with bottom 900
        // moves down 100.
        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        // The correction goes into suppMatrix, so the next getDisplayRect already includes it.
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
}
