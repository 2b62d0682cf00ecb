package com.jalrarex.chufaba.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrarex.chufaba.R;

/**
 * ListView with its header element zoom enabled.
 */
public class PullToZoomListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Listener set by callers through setOnScrollListener. This view stays registered with the
     * superclass and forwards each callback to it.
     */
    private OnScrollListener scrollListener;
    // the animator driving header zoom out/back
    private ZoomAnimator zoomAnimator;
    // the animator interpolator driving header zoom out/back
    private static final Interpolator zoomInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            // Quintic ease-out, 1 + (t - 1)^5: t = 0 gives 0, t = 0.5 gives 0.96875, t = 1 gives
            // 1. Past t = 1 it keeps rising (t = 2 gives 2), so the animator's ratio drops to 1 or
            // below and the animation ends.
            return 1 + ((input=input-1) * input * input * input * input);
        }
    };
    // the zoom image inside the header view
    private ImageView zoomImage;
    // the header view, added as a list header
    private View header;
    // screen height
    private int screenHeight;

    // the base height of the header view
    private int headerHeight = 304;
    /**
     * Touch state. A value of -1 marks "not set", as restored by resetTouchState.
     */
    float lastTouchY = -1F;
    float zoomRatio = -1F;
    float maxZoomRatio = -1F;
    int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public PullToZoomListView(Context context) {
        super(context);
        init(context);
    }

    public PullToZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomListView);
        // Attribute index 0 overrides the base height in pixels. Without it the 304 px default
        // stays.
        headerHeight = a.getDimensionPixelOffset(R.styleable.PullToZoomListView_headerHeight, this.headerHeight);
        a.recycle();
        init(context);
    }

    public PullToZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomListView);
        headerHeight = a.getDimensionPixelOffset(R.styleable.PullToZoomListView_headerHeight, this.headerHeight);
        a.recycle();
        init(context);
    }

    private void animateBack() {
        zoomAnimator.start(40L);
    }

    private void init(Context context) {
        // The context must be an Activity, otherwise the cast throws ClassCastException during
        // construction.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // get the screen height
        screenHeight = displayMetrics.heightPixels;
        zoomAnimator = new ZoomAnimator();
        // Registers on the superclass directly, because the overridden setOnScrollListener only
        // stores the caller's listener and would never hook this view in.
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View headerView) {
        this.header = headerView;
        // If the header has no pull_zoom_image view, zoomImage stays null and onScroll skips the
        // offset reset.
        this.zoomImage = (ImageView) header.findViewById(R.id.pull_zoom_image);
        // Call this before any touch reaches the list, because onTouchEvent and the animator read
        // header without a null check.
        addHeaderView(header);
    }

    // to keep the active pointer pointing to a valid touch event
    private void switchPointer(MotionEvent evt) {
        // The action bits above 8 hold the pointer index. Tracking moves to pointer 0 only when
        // the event's pointer is the tracked one and is not already index 0.
        int index = (evt.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        if (evt.getPointerId(index) == activePointerId) {
            if (index != 0) {
                lastTouchY = evt.getY(0);
                activePointerId = evt.getPointerId(0);
            }
        }
    }

    private void resetTouchState() {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        lastTouchY = -1F;
        maxZoomRatio = -1F;
        zoomRatio = -1F;
    }

    public ImageView getHeaderView() {
        return zoomImage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (header != null && zoomImage != null) {
            // How much of the header is scrolled off the top. With a 304 px header, bottom 304
            // gives 0 (fully shown), bottom 100 gives 204 (partly hidden), and bottom 0 gives 304
            // (fully hidden).
            float hiddenHeaderDis = headerHeight - header.getBottom();

            if (!(hiddenHeaderDis > 0 && hiddenHeaderDis < headerHeight)) {
                // header fully shown or fully hidden: reset the image offset
                if (zoomImage.getScrollY() != 0) {
                    zoomImage.scrollTo(0, 0);
                }
            }
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /*
     * Handle touch event: Zoom the header on move, and on up: Back the header
     * to its original size.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        switch (evt.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_OUTSIDE:
                // stop zooming now if the down event happens before zoom back
                // is finished
                if (!zoomAnimator.finished) {
                    // Without this, posted frames would keep resetting the header height while the
                    // finger drags it.
                    zoomAnimator.stop();
                }
                this.lastTouchY = evt.getY();
                this.activePointerId = evt.getPointerId(0);
                this.maxZoomRatio = screenHeight / (float) headerHeight;
                this.zoomRatio = header.getBottom() / (float) headerHeight;
                break;

            case MotionEvent.ACTION_UP:
                // reset touch state and zoom the header back
                resetTouchState();
                // Clearing the pointer first means later moves get -1 from findPointerIndex and go
                // to the list until the next down. The animation then starts from the header's
                // current bottom.
                animateBack();
                break;

            // reset touch state and zoom the header back, as on up
            case MotionEvent.ACTION_CANCEL: {
                resetTouchState();
                animateBack();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                try {
                    int pointerIndex = evt.findPointerIndex(activePointerId);
                    // The tracked pointer is not in this event, for example after ACTION_UP
                    // cleared it, so the list handles the event unchanged.
                    if (pointerIndex == -1) {
                        break;
                    }

                    if (lastTouchY == -1) {
                        this.lastTouchY = evt.getY(pointerIndex);
                    }

                    // Guard against further processing when the header is not
                    // fully shown (not in zooming). In this case, the
                    // motion events will be handled by the normal processing in
                    // the super.onTouchEvent()
                    if (header.getBottom() < headerHeight) {
                        // Tracking the finger here makes the zoom delta start where the header
                        // became fully shown, not at the down position.
                        this.lastTouchY = evt.getY(pointerIndex);
                        break;
                    }

                    ViewGroup.LayoutParams params = header.getLayoutParams();
                    // half of the move distance goes into the zoom ratio
                    float moveRatio = evt.getY(pointerIndex) - lastTouchY;
                    // Half the finger travel becomes header growth. For a 304 px header at ratio 1
                    // with bottom 304 and a 60 px pull: (364 / 304 - 1) / 2 + 1 = 1.099, which is
                    // about 334 px.
                    moveRatio = ((moveRatio + header.getBottom()) / headerHeight - zoomRatio) / 2 + zoomRatio;

                    // not zoomed and moving up: keep the base height and scroll
                    // the list normally
                    if (zoomRatio <= 1 && moveRatio < zoomRatio) {
                        params.height = headerHeight;
                        header.setLayoutParams(params);
                        return super.onTouchEvent(evt);
                    } else {
                        // zoom within [1, maxZoomRatio]
                        this.zoomRatio = Math.min(Math.max(moveRatio, 1),
                                maxZoomRatio);
                        // The height never falls below headerHeight and never exceeds maxZoomRatio
                        // times it.
                        params.height = (int) (headerHeight * zoomRatio);
                        // shortcut the drawing of the header which is beyond
                        // screen boundary
                        if (params.height < screenHeight) {
                            // zoomRatio is updated even when the height is skipped, so the next
                            // move continues from the clamped ratio.
                            header.setLayoutParams(params);
                        }
                        this.lastTouchY = evt.getY(pointerIndex);
                        // Consuming the event keeps the list from also scrolling while the header
                        // zooms.
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // invalid pointer index, disregard the current event and
                    // proceed for next one
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                try {
                    switchPointer(evt);
                    // The next move measures from the tracked pointer. An out-of-range index makes
                    // getY throw IllegalArgumentException, which is ignored below.
                    this.lastTouchY = evt.getY(evt.findPointerIndex(activePointerId));
                } catch (IllegalArgumentException e) {
                    // invalid pointer index, disregard the current event
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int upIndex = evt.getActionIndex();
                if (evt.getPointerId(upIndex) == activePointerId) {
                    int newIndex = upIndex == 0 ? 1 : 0;
                    this.lastTouchY = evt.getY(newIndex);
                    this.activePointerId = evt.getPointerId(newIndex);
                }
                break;
            }
        }
        return super.onTouchEvent(evt);
    }

    public void setHeaderSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        if (layoutParams == null) {
            // A header without params gets the type a list expects for its children.
            layoutParams = new AbsListView.LayoutParams(width, height);
        }
        layoutParams.width = width;
        layoutParams.height = height;
        header.setLayoutParams(layoutParams);
        // All zoom ratios are measured against this value, so it must match the height just set.
        this.headerHeight = height;
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    class ZoomAnimator implements Runnable {
        /**
         * Starts true, so a down before any animation does not call stop.
         */
        boolean finished = true;
        float startRatio;
        long startTime;
        long duration;

        public void stop() {
            finished = true;
        }

        @Override
        public void run() {
            // A header at or below base height (startRatio 1 or less) produces no frames.
            if (!finished && startRatio > 1) {
                // uptimeMillis counts wall time since boot, so idle time between frames is
                // included.
                float progress = ((float) SystemClock.uptimeMillis() - startTime)
                        / duration;
                // For example, start ratio 1.5 at progress 0.5 gives 1.5 - 0.5 * 0.96875 = 1.016.
                float ratio = startRatio - (startRatio - 1) * zoomInterpolator.getInterpolation(progress);
                ViewGroup.LayoutParams params = header.getLayoutParams();
                // keep shrinking until the base height is reached
                if (ratio > 1) {
                    params.height = headerHeight;
                    params.height = (int) (ratio * headerHeight);
                    header.setLayoutParams(params);
                    // Reposting schedules the next frame. stop() ends the loop because the next
                    // run sees finished.
                    PullToZoomListView.this.post(this);
                } else {
                    finished = true;
                }
            }
        }

        public void start(long duration) {
            this.startTime = SystemClock.uptimeMillis();
            this.duration = duration;
            // Float division, so a 456 px bottom over a 304 px header gives 1.5.
            this.startRatio = header.getBottom() / (float) headerHeight;
            this.finished = false;
            PullToZoomListView.this.post(this);
        }
    }
}
