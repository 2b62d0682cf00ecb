/*
 * A horizontal scroller that acts as a swipe-to-reveal row: scrolled right by rightOffsetWidth it
 * is "open", at 0 "closed". On release it snaps to one end based on direction and distance, and a
 * touch outside the revealed strip while open is intercepted and only closes it. Snapping runs
 * through posted smoothScrollTo calls, and each scroll change reports cover and shade progress to
 * an optional listener.
 */
package com.jalrarex.chufaba.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.util.LogUtils;

public class SwipeScrollView extends HorizontalScrollView {
	private float downX;
	private float downY;
	/**
	 * Pixel width of the open position and the base for both snap thresholds and the cover
	 * progress.
	 */
	private int rightOffsetWidth = 240;
	private int leftOffsetWidth = 0;
	private int snapOffsetWidth = 0;
	/**
	 * The shade progress reaches 1 at half this scroll distance: 20px for the default 40.
	 */
	private int shadeOffsetWidth = 40;

	private boolean scrollDisabled = false;

	/**
	 * Set when a DOWN is intercepted to close the row; the rest of that gesture is swallowed until
	 * UP or CANCEL clears it.
	 */
	private boolean interceptingSwipe;

	private OnSwipeScrollListener scrollListener;
	private Context context;

	public SwipeScrollView(Context context) {
		this(context, null);
	}

	public SwipeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		if (attrs != null) {
			TypedArray style = context.obtainStyledAttributes(attrs,
					R.styleable.SwipeScrollView);
			rightOffsetWidth = style.getDimensionPixelOffset(R.styleable.SwipeScrollView_rightOffsetWidth,
					rightOffsetWidth);
			leftOffsetWidth = style.getDimensionPixelOffset(R.styleable.SwipeScrollView_leftOffsetWidth, 0);
			// snapOffsetWidth and leftOffsetWidth are read here but not used by the rest of this
			// class.
			snapOffsetWidth = style.getDimensionPixelOffset(R.styleable.SwipeScrollView_snapOffsetWidth,
					rightOffsetWidth);
			style.recycle();
		}

		setup();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setup() {
		setSmoothScrollingEnabled(true);
	}

	public void setRightOffsetWidth(int offsetWidth) {
		this.rightOffsetWidth = offsetWidth;
	}

	public void setShadeOffsetWidth(int shadeOffsetWidth) {
		this.shadeOffsetWidth = shadeOffsetWidth;
	}

	public void setScrollDisabled(boolean disabled) {
		scrollDisabled = disabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			LogUtils.debug("event_down", "eventX=" + event.getX() + ",eventY="
					+ event.getY());
			downX = event.getX();
			downY = event.getY();
			// Only an open row with the touch left of the revealed strip is intercepted, so
			// touches on the strip itself still reach its children; otherwise control falls
			// through to the default case.
			if (isScrolled() && downX < getWidth() - rightOffsetWidth) {
				interceptingSwipe = true;
				scrollToStart();
				return true;
			}
		default:
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabling only stops this view's own touch handling; interception in
		// onInterceptTouchEvent still runs.
		if (scrollDisabled) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			LogUtils.debug("event_move", "eventX=" + event.getX() + ",eventY="
					+ event.getY());
			// An intercepted gesture only closes the view: its moves are swallowed until the UP
			// or CANCEL clears the flag.
			if (interceptingSwipe) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			LogUtils.debug("event_up", "eventX=" + event.getX() + ",eventY="
					+ event.getY());
			if (interceptingSwipe) {
				interceptingSwipe = false;
				return true;
			}
			// Positive deltaX means the finger moved right, which scrolls toward closed.
			float deltaX = event.getX() - downX;
			LogUtils.debug("sss", String.valueOf(deltaX));
			if (deltaX > 0) { // finger moved right
				// Closing needs more travel than opening: with width 240, a rightward release
				// stays open only above 180 (240/4*3), while a leftward one opens above 60.
				if (getScrollX() > rightOffsetWidth / 4 * 3) {
					scrollToRightOffset();
				} else {
					scrollToStart();
				}
			} else {
				if (getScrollX() > rightOffsetWidth / 4) {
					scrollToRightOffset();
				} else {
					scrollToStart();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			interceptingSwipe = false;
			break;
		}
		// super still gets every event, so its own scrolling and fling also run; the snap posted
		// above runs after that.
		return super.onTouchEvent(event);
	}

	public void scrollToRightOffset() {
		// Posted so the scroll starts after the current touch event has been fully handled.
		post(new Runnable() {
			@Override
			public void run() {
				SwipeScrollView.this.smoothScrollTo(rightOffsetWidth, 0);
			}
		});
	}

	public void scrollToStart() {
		post(new Runnable() {
			@Override
			public void run() {
				// Every close also records in app storage that the first scroll has happened; the
				// flag is written only while it is still true.
				if (ChufabaApplication.getBoolean("guide_user_first_scroll", true)) {
					ChufabaApplication.save("guide_user_first_scroll", false);
				}
				SwipeScrollView.this.smoothScrollTo(0, 0);
			}
		});

	}

	public boolean isScrolled() {
		return getScrollX() > 0;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			// Cover progress runs 0 to 1 over the open width; shade progress grows twice as fast
			// against half of shadeOffsetWidth, e.g. scrollX 60 with width 240 and shade 40 gives
			// 0.25 and 3.0.
			scrollListener.onScrollProgress((float) (getScrollX() * 1.0 / rightOffsetWidth),
					(float) (getScrollX() * 1.0 / (shadeOffsetWidth / 2)));
		}
	}

	public void setOnSwipeScrollListener(OnSwipeScrollListener listener) {
		this.scrollListener = listener;
	}

	public interface OnSwipeScrollListener {
		void onScrollProgress(float coverProgress, float shadeProgress);
	}
}
