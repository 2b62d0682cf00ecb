/*
 * Extends BaseRecyclerView with a header that stretches when the list is at its top and the user
 * drags down, then eases back to its base height on release. setZoomView adds the header and must
 * come before any touch, since the touch handlers read the header's bottom. A drag is measured as
 * the ratio of the header's bottom to its base height, damped and clamped, and the move is
 * consumed while the header is stretched so the list does not scroll. ZoomReleaseAnimator then
 * reposts itself each frame until the ratio is back to 1, and a scroll listener resets an inner
 * image's scroll once the header is fully shown or gone.
 */
package com.jalrarex.chufaba.common.view.recyclerview;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.jalrarex.chufaba.R;

public class PullToZoomHeaderRecyclerView extends BaseRecyclerView {

    private View zoomView;
    private View zoomImage;
    /**
     * Base header height in pixels, replaced by setZoomViewSize; every ratio here is the header's
     * bottom divided by it.
     */
    private int headerHeight = 304;
    private int screenHeight;
    private PullToZoomHeaderRecyclerView.ZoomReleaseAnimator zoomAnimator;
    /**
     * These four use -1 (or INVALID_POINTER_ID) as unset between gestures; resetTouch restores
     * that.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    float lastTouchY = -1.0F;
    float zoomRatio = -1.0F;
    float maxZoomRatio = -1.0F;
    private boolean zoomEnabled = true;

    public PullToZoomHeaderRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public PullToZoomHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToZoomHeaderRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void animateBack() {
        zoomAnimator.start(40L);
    }

    /**
     * The context must be an Activity, as the screen height comes from its window's display. The
     * zoom listener goes in through the overridden setOnScrollListener, so the base's load-more
     * listener stays in place.
     */
    private void init(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        zoomAnimator = new PullToZoomHeaderRecyclerView.ZoomReleaseAnimator();
        setOnScrollListener(zoomImageScrollListener);
    }

    public void setZoomView(View view) {
        zoomView = view;
        // Null when the view has no child with this id; the scroll listener then does nothing.
        zoomImage = zoomView.findViewById(R.id.pull_zoom_image);
        addHeaderView(zoomView);
    }

    private void updateActivePointer(MotionEvent e) {
        // The pointer index sits in the action bits above ACTION_POINTER_INDEX_SHIFT; if that
        // pointer is the tracked one and is not first, tracking moves to pointer 0 and its Y.
        int index = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = e.getPointerId(index);
        if (pointerId == activePointerId && index != 0) {
            lastTouchY = e.getY(0);
            activePointerId = e.getPointerId(0);
        }
    }

    private void resetTouch() {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        lastTouchY = -1.0F;
        maxZoomRatio = -1.0F;
        zoomRatio = -1.0F;
    }

    /**
     * Quintic ease-out, 1 + (input - 1)^5: 0 at 0, 1 at 1 and 0.96875 at 0.5.
     */
    private static final Interpolator zoomInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            float f = input - 1.0F;
            return 1.0F + f * (f * f * f * f);
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
                // Stops a running release so a new drag starts from the header's current height.
                if (!zoomAnimator.finished)
                    zoomAnimator.cancel();
                lastTouchY = e.getY();
                activePointerId = e.getPointerId(0);
                // Float division keeps the fraction: 1920 / 304 gives about 6.3, and a bottom of
                // 500 gives a zoomRatio of about 1.64.
                maxZoomRatio = screenHeight / (float) headerHeight;
                zoomRatio = zoomView.getBottom() / (float) headerHeight;
                break;
        }

        return super.onInterceptTouchEvent(e);
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        if (!enabled) {
            resetTouch();
            animateBack();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                try {
                    // findPointerIndex gives -1 for an unknown id; disabled zoom forces -1 too, so
                    // the move goes straight to normal scrolling.
                    int pointerIndex = e.findPointerIndex(activePointerId);
                    if (!zoomEnabled)
                        pointerIndex = -1;
                    if (pointerIndex != -1) {
                        if (lastTouchY == -1.0F)
                            lastTouchY = e.getY(pointerIndex);
                        // Zooms only while the header is at least its base height, meaning the
                        // list is at its top; otherwise only the Y is tracked, so a later pull
                        // starts from there.
                        if (zoomView.getBottom() >= headerHeight) {
                            ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
                            float f = (e.getY(pointerIndex) - lastTouchY + zoomView.getBottom()) / headerHeight;
                            float factor = 2f;
                            // Half of the new drag is applied: base 304, bottom 304, zoomRatio 1
                            // and a 100 px pull give f = 404 / 304, about 1.33, damped to about
                            // 1.16, a height of 353.
                            f = (f - zoomRatio) / factor + zoomRatio;
                            // While stretched, or when pulling down, the ratio is clamped to 1 to
                            // maxZoomRatio and the move is consumed; pushing up on an unstretched
                            // header resets the height and lets the list scroll.
                            if (zoomRatio > 1f || f >= zoomRatio) {
                                zoomRatio = Math.min(Math.max(f, 1F), maxZoomRatio);
                                lp.height = (int) (headerHeight * zoomRatio);
                                // A height reaching the screen height is not applied, though
                                // zoomRatio and lastTouchY still advance.
                                if (lp.height < screenHeight)
                                    zoomView.setLayoutParams(lp);
                                lastTouchY = e.getY(pointerIndex);
                                return true;
                            } else {
                                lp.height = headerHeight;
                                zoomView.setLayoutParams(lp);
                                break;
                            }
                        } else {
                            lastTouchY = e.getY(pointerIndex);
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    //do nothing
                }
                break;
            // Masked with ACTION_MASK this matches any added pointer; lastTouchY is rebased on the
            // tracked pointer so the gap between fingers is not read as a drag.
            case MotionEvent.ACTION_POINTER_1_DOWN:
                try {
                    updateActivePointer(e);
                    lastTouchY = e.getY(e.findPointerIndex(activePointerId));
                } catch (IllegalArgumentException ex) {
                    //do nothing
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int upIndex = e.getActionIndex();
                // When the tracked pointer lifts, the other of the first two pointers takes over
                // with its own Y.
                if (e.getPointerId(upIndex) == activePointerId) {
                    int newIndex = upIndex == 0 ? 1 : 0;
                    lastTouchY = e.getY(newIndex);
                    activePointerId = e.getPointerId(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                int index = e.getActionIndex();
                lastTouchY = e.getY(index);
                activePointerId = e.getPointerId(index);
                // resetTouch clears the values just set, and the header then eases back.
                resetTouch();
                animateBack();
                break;
            }
            case MotionEvent.ACTION_UP:
                resetTouch();
                animateBack();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
                if (!zoomAnimator.finished)
                    zoomAnimator.cancel();
                lastTouchY = e.getY();
                activePointerId = e.getPointerId(0);
                // Same setup as in onInterceptTouchEvent: the ceiling ratio and the ratio at
                // touch-down.
                maxZoomRatio = screenHeight / (float) headerHeight;
                zoomRatio = zoomView.getBottom() / (float) headerHeight;
                break;
        }

        return super.onTouchEvent(e);
    }

    /**
     * LayoutParams here is RecyclerView.LayoutParams; headerHeight changes too, so later ratios
     * use the new base.
     */
    public void setZoomViewSize(int width, int height) {
        ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
        if (lp == null)
            lp = new LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        zoomView.setLayoutParams(lp);

        headerHeight = height;
    }

    /**
     * Runs on the view's message queue: start posts it, each run reposts until done, and cancel
     * sets finished so the next queued run does nothing.
     */
    private class ZoomReleaseAnimator implements Runnable {
        long startTime;
        long duration;
        float startRatio;
        boolean finished = true;
        ZoomReleaseAnimator() { }

        public void cancel() {
            finished = true;
        }

        @Override
        public void run() {
            // Nothing moves unless the header was taller than its base when the release started.
            if (!finished && startRatio > 1.0) {
                // uptimeMillis counts elapsed time since boot, not CPU time. Past 1 the
                // interpolation goes above 1, ratio falls to 1 or below, and the run ends. For
                // example, startRatio 1.5 at half time gives 1.016.
                float progress = ((float) SystemClock.uptimeMillis() - startTime) / duration;
                float ratio = startRatio - (startRatio - 1F) * zoomInterpolator.getInterpolation(progress);
                ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
                if (ratio > 1F) {
                    lp.height = headerHeight;
                    lp.height = (int) (ratio * headerHeight);
                    zoomView.setLayoutParams(lp);
                    post(this);
                } else {
                    lp.height = headerHeight;
                    zoomView.setLayoutParams(lp);
                    finished = true;
                }
            }
        }

        public void start(long duration) {
            startTime = SystemClock.uptimeMillis();
            this.duration = duration;
            // Taken from the header's current bottom, so the ease starts wherever the drag left
            // it.
            startRatio = zoomView.getBottom() / (float) headerHeight;
            finished = false;
            post(this);
        }
    }

    /**
     * On a scroll-state change, resets zoomImage's scroll when the header is either fully shown
     * (bottom at or past its base height) or scrolled fully away, and leaves it while partly
     * hidden.
     */
    private RecyclerView.OnScrollListener zoomImageScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (zoomView != null && zoomImage != null) {
                float f = (headerHeight - zoomView.getBottom());
                if (!(f > 0F && f < headerHeight)) {
                    if (zoomImage.getScrollY() != 0)
                        zoomImage.scrollTo(0, 0);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

}
