/*
 * A two-state switch: a white text "block" child slides between a left resting margin (off) and a
 * right one (on) inside a background that flips between off and on drawables. A tap flips the
 * target state, and a horizontal drag moves the block by hand; both end in startAutoScroll, which
 * animates the block's leftMargin to the target. `checked` changes only when an animation ends
 * normally or through applyChecked, and only at those two points is the listener told. Layout must
 * run once before maxMargin is known, so earlier state changes are re-placed on the first
 * onLayout.
 */
package com.jalrarex.chufaba.common.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.LogUtils;

public class SlidingCheckbox extends FrameLayout {
	private final String tag = SlidingCheckbox.class.getSimpleName();

	private boolean checked = false;
	/**
	 * Stays 0 until the first onLayout, so any slide or jump to "on" before that lands at margin
	 * 0.
	 */
	private int maxMargin = 0;
	/**
	 * Gap between the block and either edge, which centres the block in the track's height.
	 */
	private int minMargin;
	private int touchSlop;
	private TextView blockView;
	private FrameLayout.LayoutParams blockParams;
	private ValueAnimator autoScrollAnimator;
	/**
	 * The animator most recently cancelled, so that the onAnimationEnd that follows its cancel can
	 * be told apart from a normal finish.
	 */
	private Animator cancelledAnimator;
	/**
	 * Milliseconds for a slide across the full maxMargin; shorter slides get a proportional share.
	 */
	private int animDuration = 200;
	private OnCheckChangedListener checkChangedListener;
	private boolean dragging;
	private float downX;
	private float downY;
	private float lastX;
	/**
	 * State the running or next slide heads for; it is copied into `checked` only when that slide
	 * ends normally.
	 */
	private boolean pendingChecked;
	/**
	 * Guards the margin set-up in onLayout so later layouts keep the block where a drag or
	 * animation left it.
	 */
	private boolean initialized = false;

	public SlidingCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		setBackgroundResource(R.drawable.sliding_check_box_bg_off);
		setOnTouchListener(touchListener);
		setOnClickListener(clickListener);
		blockView = new TextView(context);
		blockView.setTextColor(context.getResources().getColor(
				R.color.common_white));
		blockView.setGravity(Gravity.CENTER);
		blockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		blockView.setBackgroundResource(R.drawable.sliding_check_box_bg);
		int height = context.getResources().getDimensionPixelOffset(
				R.dimen.sliding_checkbox_height);
		int blockHeight = context.getResources().getDimensionPixelOffset(
				R.dimen.sliding_checkbox_block_height);
		// With a 30px track and a 26px block this gives 2px above, below and at each end.
		minMargin = (height - blockHeight) / 2;
		blockParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		blockParams.width = context.getResources().getDimensionPixelOffset(
				R.dimen.sliding_checkbox_block_width);
		blockParams.height = context.getResources().getDimensionPixelOffset(
				R.dimen.sliding_checkbox_block_height);
		blockParams.gravity = Gravity.CENTER_VERTICAL;
		addView(blockView, blockParams);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		LogUtils.debug(tag, "onLayout: " + (right - left));
		super.onLayout(changed, left, top, right, bottom);
		// Right margin that leaves minMargin at the right edge; e.g. width 100, minMargin 2, block
		// width 40 gives 58.
		maxMargin = right - left - minMargin - blockParams.width;
		if (!initialized) {
			initialized = true;
			if (checked) {
				blockParams.leftMargin = maxMargin;
			} else {
				blockParams.leftMargin = minMargin;
			}
		}
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.debug(tag, "onClick");
			// A tap always aims for the opposite of the committed state, even while an earlier
			// slide is still running.
			pendingChecked = !checked;
			startAutoScroll();
			if ((checked && downX < maxMargin) || checked || downX > maxMargin) {
			}
		}
	};

	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				LogUtils.debug(tag, "CANCEL");
			}
			// Returning true consumes the event and skips the FrameLayout's own handling, which is
			// how a drag's UP keeps the click listener from firing; false lets taps through.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = false;
				downX = event.getX();
				downY = event.getY();
				lastX = event.getX();
				LogUtils.debug(tag, "ACTION_DOWN: x = " + downX);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					float dx = event.getX() - downX;
					float dy = event.getY() - downY;
					// A drag starts only for mostly horizontal motion; this move returns before
					// lastX is updated, so the next move's step also covers the distance travelled
					// while crossing the slop.
					if (Math.abs(dx) > touchSlop && Math.abs(dy) < touchSlop) {
						dragging = true;
						return true;
					}
				}
				if (dragging) {
					// The float step is truncated to int by the compound assignment, so a move
					// from x 100 to 103.7 adds 3.
					blockParams.leftMargin += event.getX() - lastX;
					blockParams.leftMargin = Math.min(blockParams.leftMargin,
							maxMargin);
					blockParams.leftMargin = Math.max(blockParams.leftMargin,
							minMargin);
					// Past half of maxMargin (e.g. 29 when maxMargin is 58) the release will
					// settle on "on"; the background previews that side during the drag.
					if (blockParams.leftMargin > maxMargin / 2) {
						setBackgroundResource(R.drawable.sliding_check_box_bg_on);
						pendingChecked = true;
					} else {
						setBackgroundResource(R.drawable.sliding_check_box_bg_off);
						pendingChecked = false;
					}
					blockView.setLayoutParams(blockParams);
				}
				lastX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				LogUtils.debug(tag, "ACTION_UP ACTION_CANCEL");
				// A released drag animates to the side picked by the last move; a plain tap falls
				// through so the click listener runs.
				if (dragging) {
					startAutoScroll();
					dragging = false;
					return true;
				}
				break;
			}
			return false;
		}
	};

	private void startAutoScroll() {
		int remainedWidth;
		int targetMargin;
		// The remaining time is the remaining distance as a share of maxMargin times animDuration:
		// block at 40, heading on with maxMargin 58, gives 18/58*200 = 62ms.
		if (pendingChecked) {
			targetMargin = maxMargin;
			remainedWidth = maxMargin - blockParams.leftMargin;
		} else {
			targetMargin = minMargin;
			remainedWidth = blockParams.leftMargin;
		}
		int remainedTime = maxMargin == 0 ? 0
				: (int) ((float) remainedWidth / maxMargin * animDuration);
		// At least 1ms, so the animator still runs and its end callback still commits the state
		// when already in place or before layout.
		remainedTime = Math.max(remainedTime, 1);
		LogUtils.debug(tag, "startAutoScroll: remainedTime = " + remainedTime);
		// Cancelling first makes that animator's end callback be dropped, so only the newest slide
		// commits a state.
		if (autoScrollAnimator != null) {
			autoScrollAnimator.cancel();
		}
		autoScrollAnimator = ValueAnimator.ofInt(blockParams.leftMargin,
				targetMargin).setDuration(remainedTime);
		autoScrollAnimator.addListener(animatorListener);
		autoScrollAnimator.addUpdateListener(updateListener);
		autoScrollAnimator.start();
	}

	private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			LogUtils.debug(tag, "onAnimationEnd");
			// ValueAnimator calls onAnimationEnd right after onAnimationCancel; this skips
			// committing for a slide that was replaced.
			if (animation == cancelledAnimator) {
				LogUtils.warn(tag, "onAnimationEnd | drop canceled animation");
				cancelledAnimator = null;
				return;
			}
			// The listener is told on every normal finish, even when the slide ends on the state
			// already held.
			checked = pendingChecked;
			if (checked) {
				setBackgroundResource(R.drawable.sliding_check_box_bg_on);
			} else {
				setBackgroundResource(R.drawable.sliding_check_box_bg_off);
			}
			if (checkChangedListener != null) {
				checkChangedListener.onCheckedChanged(checked);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			LogUtils.debug(tag, "onAnimationCancel");
			cancelledAnimator = animation;
		}

	};

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			LogUtils.debug(tag,
					"onAnimationUpdate: " + animation.getAnimatedValue());
			// Each frame writes the animated margin back into the shared params the drag also
			// edits.
			blockParams.leftMargin = (Integer) animation.getAnimatedValue();
			blockView.setLayoutParams(blockParams);
		}

	};

	public interface OnCheckChangedListener {
		void onCheckedChanged(boolean checked);
	}

	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		this.checkChangedListener = listener;
	}

	public void setChecked(boolean checked) {
		applyChecked(checked, true);
	}

	/**
	 * Jumps without animation, cancelling any running slide so its end does not overwrite this
	 * state; notify controls whether the listener hears about it.
	 */
	public void applyChecked(boolean checked, boolean notify) {
		if (autoScrollAnimator != null) {
			autoScrollAnimator.cancel();
		}
		this.checked = checked;
		if (checked) {
			blockParams.leftMargin = maxMargin;
			setBackgroundResource(R.drawable.sliding_check_box_bg_on);
		} else {
			blockParams.leftMargin = minMargin;
			setBackgroundResource(R.drawable.sliding_check_box_bg_off);
		}
		blockView.setLayoutParams(blockParams);
		invalidate();
		if (notify && checkChangedListener != null) {
			checkChangedListener.onCheckedChanged(checked);
		}
	}

	/**
	 * Animates to the given state and reports it only when the slide finishes.
	 */
	public void setCheckedSmooth(boolean checked) {
		pendingChecked = checked;
		startAutoScroll();
	}

	public boolean isChecked() {
		return checked;
	}
}
