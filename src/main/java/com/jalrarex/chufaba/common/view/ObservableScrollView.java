/*
 * A HorizontalScrollView that reports scrolls and touches to a ScrollViewListener. It decides from
 * the listener's page and editing state, plus the drag direction, whether to take a horizontal
 * drag away from its children. onInterceptTouchEvent records the DOWN point and notifies the
 * listener. onTouch, registered as this view's own touch listener, feeds a GestureDetector whose
 * onScroll moves the content, and on UP it classifies the gesture as a horizontal swipe or a
 * reset. downX and downY are shared by both methods and zeroed after each UP.
 * setScrollViewListener must be called before the first scroll change or touch reaches this view.
 */
package com.jalrarex.chufaba.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import com.jalrarex.chufaba.common.listener.ScrollViewListener;
import com.jalrarex.chufaba.util.LogUtils;

public class ObservableScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	private ScrollViewListener scrollListener = null;
	private GestureDetector gestureDetector;
	private float downX = 0;
	private float downY = 0;
	private float upX = 0;
	private float upY = 0;
	/**
	 * The distance in pixels a drag must exceed before it counts as a swipe, taken from the scaled
	 * touch slop of ViewConfiguration.
	 */
	private int touchSlop = 0;
	private Context context;

	public ObservableScrollView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void init() {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, this);
		// Because onTouch returns true, the base class's onTouchEvent does not run, so scrolling
		// comes from the gesture detector's onScroll.
		setOnTouchListener(this);
		this.setSmoothScrollingEnabled(true);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		scrollListener.onScrolled();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LogUtils.debug("scroll_layout", "l=" + l + ",t=" + t + ",r=" + r + ",b=" + b);
		LogUtils.debug("getScorllX", String.valueOf(getScrollX()));
		super.onLayout(changed, l, t, r, b);
	}
	
	int actionIndex, actionMasked, pointerId;
	@SuppressLint("Recycle")
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		actionIndex = ev.getActionIndex();
		actionMasked = ev.getActionMasked();
		pointerId = ev.getPointerId(actionIndex);
		
		// getAction is used unmasked, so pointer-down and pointer-up events of extra fingers match
		// no case.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			LogUtils.debug("scrollview_InterceptTouchEvent_down", "X = " + ev.getX() + ",Y = " + ev.getY());
			downX = ev.getX();
			downY = ev.getY();
			// The detector also gets the DOWN here, so it has a start point when a child consumed
			// the DOWN and later events reach this view only after interception.
			gestureDetector.onTouchEvent(ev);
			scrollListener.onTouchDown(downX, downY);
			break;

		case MotionEvent.ACTION_MOVE:
			LogUtils.debug("scrollview_InterceptTouchEvent_move", "X = " + ev.getX() + ",Y = " + ev.getY());
			//如果Y轴滑动距离小于X轴滑动距离时，并且X轴移动大于TouchSlop，拦截事件
			if (scrollListener != null) {
				// On the right page outside editing, a leftward drag goes to the child. For
				// example, down at x=200, now 150, with y moved 10: 50 exceeds a slop of 16 and 50
				// > 10, so the event is not intercepted.
				if (scrollListener.isRightPageShown()) {
					if (scrollListener.isEditing()) { //编辑状态下，右侧页面让子View处理所有事件。
						LogUtils.debug("scroll_view", "  右页，编辑状态下，由子View来处理。");
						return false;
					} else if (!scrollListener.isEditing()) {
						if (Math.abs(downX - ev.getX()) > touchSlop
								&& ((downX - ev.getX()) > Math.abs(ev.getY() - downY))) {
							LogUtils.debug("scroll_view", "  右页，非编辑状态下，左滑，由子View来处理");
							return false;
						}
					}
				}
				
				// When only the left page is shown, touches are never intercepted. On the right
				// page outside editing, a rightward drag beyond the slop that dominates vertical
				// motion is intercepted. With neither page shown, any such horizontal drag in
				// either direction is intercepted. Every other case falls through to the base
				// class.
				if (!scrollListener.isRightPageShown() && scrollListener.isLeftPageShown()) {
					return false;
				} else if (scrollListener.isRightPageShown() && !scrollListener.isEditing()
						&& Math.abs(downX - ev.getX()) > touchSlop
						&& ((ev.getX() - downX) > Math.abs(ev.getY() - downY))) {
					LogUtils.debug("scroll_view", "  右页，非编辑状态下，右滑，由scrollView自己来处理。");
					return true;
				} else if (!scrollListener.isRightPageShown() && !scrollListener.isLeftPageShown()
						&& Math.abs(downX - ev.getX()) > touchSlop
						&& Math.abs(downX - ev.getX()) > Math.abs(ev.getY() - downY)) {
					LogUtils.debug("scroll_view", " 左页，非编几情况下，左右滑动，由自己来处理。");
					return true;
				}
				break;
			}
			
		case MotionEvent.ACTION_UP:
			LogUtils.debug("scrollview_InterceptTouchEvent_up", "X = " + ev.getX() + ",Y = " + ev.getY());
			// On UP while the right page is being edited, the child keeps the event.
			if (scrollListener != null && scrollListener.isRightPageShown()) {
				if (scrollListener.isEditing()) {
					LogUtils.debug("scroll_view", "  右页，编辑状态下，由子View来处理。");
					return false;
				}
			}
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector's distance is the previous point minus the current one, matching the sign
		// of scrollBy: a finger moving left gives a positive distanceX and raises scrollX.
		this.smoothScrollBy((int) distanceX, (int) distanceY);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		
		// Every gesture callback here returns false, so the detector normally reports the event as
		// unhandled and the switch runs.
		if (!gestureDetector.onTouchEvent(ev)) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogUtils.debug("ACTION_DOWN", "X = " + ev.getX() + ",Y = " + ev.getY());
				break;
				
			case MotionEvent.ACTION_UP:
				LogUtils.debug("scrollview_up", "X = " + ev.getX() + ",Y = " + ev.getY());
				upX = ev.getX();
				upY = ev.getY();
				// A swipe needs horizontal travel above both the slop and the vertical travel. For
				// example, down at (100,50) and up at (40,60) gives 60 > 10 and reports
				// onTouchUp(100, 40, …); anything else triggers onTouchReset.
				if (Math.abs(upX - downX) > touchSlop
						&& Math.abs(upX - downX) > Math.abs(upY - downY)) {
					scrollListener.onTouchUp(downX, upX, false, false);
				} else {
					scrollListener.onTouchReset();
				}
				// Zeroed so the next gesture starts from a fresh DOWN point.
				downX = 0;
				downY = 0;
				upX = 0;
				upY = 0;
				break;
				
			case MotionEvent.ACTION_MOVE:
				LogUtils.debug("scrollview_move", "X = " + ev.getX() + ",Y = " + ev.getY());
				break;
				
			case MotionEvent.ACTION_CANCEL:
				LogUtils.debug("action_cancel", "X = " + ev.getX() + ",Y = " + ev.getY());
				break;
			}
		}
		// Consuming every event keeps the base class's touch scrolling out of the way.
		return true;
	}

}
