/*
 * A list view built on IndexableListView that keeps track of one row holding a horizontally
 * swipeable SwipeScrollView. When a touch lands on a different row while that row is open, the
 * list closes it and swallows the rest of the gesture so no row click fires. onInterceptTouchEvent
 * records the touched row and attaches a progress listener that shifts the index bar and fades the
 * row's shade view. It sets pendingClose when it starts closing the earlier row. onTouchEvent then
 * consumes events while pendingClose holds, and clears it on UP or CANCEL. Each method tests
 * useDefaultTouch in the opposite sense.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.jalrarex.chufaba.R;

public class LocationSwipeListView extends IndexableListView {

	private Context context;
	
    /**
     * 当前滑动的item View
     */
    private View currentItem;
    
    /**
     * The scroll_shade_id view inside currentItem. It is hidden on each new touch and faded in by
     * swipeListener as the row scrolls.
     */
    private View shadeView;
    
    /**
     * 当前滑动的item的position
     */
    private int swipePosition = AdapterView.INVALID_POSITION;
    
	protected long animDuration = 150l;
	
    private DismissCallback dismissCallback;
    
    /**
     * Set when a DOWN on another row starts closing the open row. While it is true, onTouchEvent
     * consumes the gesture's events, and UP or CANCEL resets it.
     */
    private boolean pendingClose;
    
    /**
     * One listener is shared by every touched row. It moves the index bar by offsetX and shows the
     * shade at the given alpha, hiding it only when alpha is exactly 0; a negative alpha leaves
     * the shade unchanged.
     */
    private SwipeScrollView.OnSwipeScrollListener swipeListener = new SwipeScrollView.OnSwipeScrollListener() {
		
		@Override
		public void onScrollProgress(float offsetX, float alpha) {
			setIndexBarOffset(offsetX);
			if (alpha > 0 && shadeView != null) {
				shadeView.setVisibility(View.VISIBLE);
				shadeView.setAlpha(alpha);
			} else if (shadeView != null && alpha == 0) {
				shadeView.setVisibility(View.GONE);
			}
		}
	};
	
	private boolean useDefaultTouch = true;
	
    public LocationSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocationSwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With useDefaultTouch set, interception is left entirely to the parent list.
		if (useDefaultTouch) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//当点击另外一个item的时候，关闭之前打开的item
			SwipeScrollView scrollView = null;
			if (currentItem != null) {
				scrollView = (SwipeScrollView) currentItem.findViewById(R.id.scroll_layout);
			}
			
			// pointToPosition returns INVALID_POSITION when the touch is not on any row.
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());//pointToPosition方法获得当前点击的位置
			// Close only when the remembered row is still scrolled open and the new touch hits a
			// different row. For example, with row 3 open, a touch on row 5 closes row 3 and is
			// intercepted, so row 5 never sees the tap.
			if (scrollView != null && scrollView.isScrolled() && swipePosition != AdapterView.INVALID_POSITION && swipePosition != position) {
				pendingClose = true;
				scrollView.scrollToStart();
				return true;//消耗事件防止触发onclick
			} else {
				swipePosition = position;
				// getChildAt takes an index among visible children, so the adapter position is
				// shifted by the first visible position: position 12 with first visible 10 gives
				// child 2. An invalid or off-screen position yields null.
				currentItem = getChildAt(swipePosition - getFirstVisiblePosition());
				//当item view显示的时候，设置添加滑动过程的监听
				if (currentItem != null) {
					if (currentItem.findViewById(R.id.scroll_layout) != null) {
						// A row that has scroll_layout is expected to also have scroll_shade_id.
						// The shade starts hidden for each new touch.
						shadeView = currentItem.findViewById(R.id.scroll_shade_id);
						shadeView.setVisibility(View.GONE);
						((SwipeScrollView) currentItem.findViewById(R.id.scroll_layout)).setOnSwipeScrollListener(swipeListener);
					}
				}
			}
			break;
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The pendingClose handling below runs only while useDefaultTouch is true.
		if (!useDefaultTouch) {
			return super.onTouchEvent(ev);
		}
		boolean handled = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//当前一个item处于滑动状态并且触点再赶到该item上时，消耗事件防止过早触发事件
			if(pendingClose) {
				return handled; //消耗事件防止触发onclick
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pendingClose) {
				return handled; //消耗事件防止触发onclick
			}
			break;
			
		case MotionEvent.ACTION_UP:
			//之前关闭一个打开的item，本次点击事件没有处理，还是处于关闭状态
			if(pendingClose) {
				pendingClose = false;
				// Resetting swipePosition makes the next DOWN record the touched row instead of
				// trying to close again.
				swipePosition = AdapterView.INVALID_POSITION;
				return handled; //消耗事件防止触发onclick
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pendingClose) {
				pendingClose = false;
				swipePosition = AdapterView.INVALID_POSITION;
				return handled; //消耗事件防止触发onclick
			}
			break;
		}
		// With no close pending, the event gets the normal list handling, including scrolling and
		// item clicks.
		handled = super.onTouchEvent(ev);
		
		return handled;
	}

	public interface DismissCallback {
        
    }

	public void setOnDismissCallback(DismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}
}
