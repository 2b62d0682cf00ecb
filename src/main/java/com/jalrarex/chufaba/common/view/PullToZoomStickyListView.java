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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Sticky headers list view with its header element zoom enabled.
 */
public class PullToZoomStickyListView extends StickyListHeadersListView implements AbsListView.OnScrollListener {

    /**
     * Listener set by callers through setOnScrollListener. This view stays registered with the
     * superclass and forwards each callback to it.
     */
    private AbsListView.OnScrollListener scrollListener;
    // the animator driving header zoom out/back
    private ZoomAnimator zoomAnimator;
    // the animator interpolator driving header zoom out/back
    private static final Interpolator zoomInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            // Quintic ease-out, 1 + (t - 1)^5: t = 0 gives 0, t = 0.5 gives 0.96875, t = 1 gives
            // 1. Past t = 1 it keeps rising, so the animator's ratio falls to 1 or below and the
            // animation ends.
            return 1 + ((input=input-1) * input * input * input * input);
        }
    };
    // the zoom image inside the header view
    private ImageView zoomImage;
    // the header view
    private View header;
    // screen height
    private int screenHeight;

    // the base height of the header view
    private int headerHeight = DisplayUtil.getScreenHeight() * 4 / 5;
    /**
     * Touch state. A value of -1 marks "not set", as restored by resetTouchState.
     */
    float lastTouchY = -1F;
    float zoomRatio = -1F;
    float maxZoomRatio = -1F;
    int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public PullToZoomStickyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToZoomListView);
        // Attribute index 0 overrides the default of 4/5 of the screen height, so a 1920 px screen
        // gives 1536 px.
        headerHeight = a.getDimensionPixelOffset(R.styleable.PullToZoomListView_headerHeight, this.headerHeight);
        a.recycle();
        init(context);
    }

    public PullToZoomStickyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeScrollView);
        headerHeight = a.getDimensionPixelOffset(0, this.headerHeight);
        a.recycle();
        init(context);
    }

    private void animateBack() {
        zoomAnimator.start(40L);
    }

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException during
     * construction.
     */
    private void init(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // get the screen height
        screenHeight = displayMetrics.heightPixels;
        zoomAnimator = new ZoomAnimator();
        // Registers on the superclass directly, because the overridden setOnScrollListener only
        // stores the caller's listener.
        super.setOnScrollListener(this);
    }

    public void setHeaderView(View headerView) {
        this.header = headerView;
        // If the header has no pull_zoom_image view, zoomImage stays null and onScroll skips the
        // offset reset.
        this.zoomImage = (ImageView) header.findViewById(R.id.pull_zoom_image);
        // Must follow the header assignment, because setHeaderSize does nothing while header is
        // null. The header is sized to the screen width and the current base height.
        setHeaderSize(DisplayUtil.getScreenWidth(),headerHeight);
        addHeaderView(header);
    }

    // to keep the active pointer pointing to a valid touch event
    private void switchPointer(MotionEvent evt) {
        // The action bits above 8 hold the pointer index. Tracking moves to pointer 0 only when
        // the event's pointer is the tracked one and is not index 0.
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
            // With a 1536 px header, bottom 1536 gives 0 (fully shown), bottom 500 gives 1036
            // (partly hidden), and bottom 0 gives 1536 (fully hidden).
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
                    // Without this, posted frames would keep resetting the header height during
                    // the drag.
                    zoomAnimator.stop();
                }
                this.lastTouchY = evt.getY();
                this.activePointerId = evt.getPointerId(0);
                this.maxZoomRatio = (float) screenHeight / headerHeight;
                this.zoomRatio = header.getBottom() / (float) headerHeight;
                break;

            case MotionEvent.ACTION_UP:
                // reset touch state and zoom the header back
                resetTouchState();
                // With the pointer cleared, later moves get -1 from findPointerIndex and go to the
                // list until the next down.
                animateBack();
                break;

            // reset touch state and zoom the header back when the gesture is taken away
            case MotionEvent.ACTION_CANCEL: {
                resetTouchState();
                animateBack();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = evt.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so the list handles it unchanged.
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
                    // Tracking the finger here makes the zoom delta start where the header became
                    // fully shown.
                    this.lastTouchY = evt.getY(pointerIndex);
                    break;
                }

                ViewGroup.LayoutParams params = header.getLayoutParams();
                // half of the move distance goes into the zoom ratio
                float moveRatio = evt.getY(pointerIndex) - lastTouchY;
                // Half the finger travel becomes header growth. For a 1000 px header at ratio 1
                // with bottom 1000 and a 100 px pull: (1100 / 1000 - 1) / 2 + 1 = 1.05, which is
                // 1050 px.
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
                    // The height stays between headerHeight and maxZoomRatio times it.
                    params.height = (int) (headerHeight * zoomRatio);
                    // shortcut the drawing of the header which is beyond
                    // screen boundary
                    if (params.height < screenHeight) {
                        // zoomRatio is updated even when the height is skipped.
                        header.setLayoutParams(params);
                    }
                    this.lastTouchY = evt.getY(pointerIndex);
                    // Consuming the event keeps the list from scrolling while the header zooms.
                    return true;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                switchPointer(evt);
                // The next move measures from the tracked pointer.
                this.lastTouchY = evt.getY(evt.findPointerIndex(activePointerId));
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
        if (header != null) {
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new FrameLayout.LayoutParams(width, height);
            }
            layoutParams.width = width;
            layoutParams.height = height;
            header.setLayoutParams(layoutParams);
            // All zoom ratios are measured against this value.
            this.headerHeight = height;
        }
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    class ZoomAnimator implements Runnable {
        boolean finished = true;
        float startRatio;
        long startTime;
        long duration;

        public void stop() {
            finished = true;
        }

        @Override
        public void run() {
            // A header at or below base height produces no frames.
            if (!finished && startRatio > 1) {
                // Start and run both read the same uptime clock, so elapsed time follows the
                // wall clock.
                float progress = ((float) SystemClock.uptimeMillis() - startTime)
                        / duration;
                float ratio = startRatio - (startRatio - 1) * zoomInterpolator.getInterpolation(progress);
                ViewGroup.LayoutParams params = header.getLayoutParams();
                // keep shrinking until the base height is reached
                if (ratio > 1) {
                    params.height = headerHeight;
                    params.height = (int) (ratio * headerHeight);
                    header.setLayoutParams(params);
                    // Reposting schedules the next frame. stop() ends the loop at the next run.
                    PullToZoomStickyListView.this.post(this);
                } else {
                    finished = true;
                }
            }
        }

        public void start(long duration) {
            this.startTime = SystemClock.uptimeMillis();
            this.duration = duration;
            // Float division, so a 1500 px bottom over a 1000 px header gives 1.5.
            this.startRatio = header.getBottom() / (float) headerHeight;
            this.finished = false;
            PullToZoomStickyListView.this.post(this);
        }
    }
}
