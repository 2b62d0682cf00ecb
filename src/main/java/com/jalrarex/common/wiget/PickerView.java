/*
 * Draws a vertical wheel of strings around the item at selectedIndex, with text growing and
 * brightening near the centre. Dragging moves scrollOffset, and each time the offset passes half a
 * row the list itself rotates, so the index stays fixed while its content changes. On release, a
 * Timer task fires every 10 ms and posts to a Handler, which steps the offset back to zero by 2 px
 * and then reports the centred string to the listener. Touch handling, drawing and the Handler
 * share items, selectedIndex and scrollOffset; the Timer thread only sends messages.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {

    public interface OnSelectListener {

		/**
		 * Called when selected with the text
		 * @param text
		 */
		void onSelect(String text);
	}

	/**
	 * The list passed to setData is stored as given and rotated in place while dragging, so the
	 * caller's list changes order.
	 */
	protected List<String> items;
	protected int selectedIndex;
	protected Timer timer;
    protected FlingTask flingTask;

	protected Paint paint;
	protected int viewHeight;
	protected int viewWidth;
	protected float maxTextSize = DisplayUtil.dpToPx(18f);
	protected float minTextSize = DisplayUtil.dpToPx(13f);
	protected float maxAlpha = 255;
	protected float minAlpha = 120;
	protected int textColor = 0x333333;
	protected float lastTouchY;
	/**
	 * Pixel shift of the column from rest, positive downward. Dragging keeps it within half a row,
	 * 1.4 × minTextSize, on either side.
	 */
	protected float scrollOffset = 0;
    protected boolean measured = false;
	protected OnSelectListener listener;

	public PickerView(Context context) {
		super(context);
		init();
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	protected void notifySelected() {//通知已经结束滚动，选择了正中间的条目
		if (listener != null) {
			listener.onSelect(items.get(selectedIndex).toString());
		}
	}

	public void setData(List<String> items) {
		this.items = items;
		// Starts at the middle: 5 items select index 2, and 4 items also select index 2.
		selectedIndex = items.size() / 2;
		invalidate();
		notifySelected();
	}

	/**
	 * Only stores the index; nothing is redrawn or reported until the next draw or settle.
	 */
	public void setSelected(int index) {
		selectedIndex = index;
	}

	/**
	 * Called when dragging up. With selectedIndex fixed, [a, b, c] at index 1 becomes [b, c, a],
	 * so c moves into the centre.
	 */
	protected void moveFirstToEnd() {
		String str = items.get(0).toString();
		items.remove(0);
		items.add(str);
	}

	protected void moveLastToFront() {
		String str = items.get(items.size() - 1).toString();
		items.remove(items.size() - 1);
		items.add(0, str);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		measured = true;
		invalidate();
	}

	protected void init() {
		timer = new Timer();
		items = new ArrayList<String>();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if (measured) {
            this.drawItems(canvas);
        }
	}

	protected void drawItems(Canvas canvas) {
		if (items.size() > 0) {
			//draw middle text
			float centScale = getScale(viewHeight / 4.0f, scrollOffset);
			float centreSize = minTextSize + (maxTextSize - minTextSize) * centScale;
			paint.setTextSize(centreSize);
			paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * centScale));
			float x = (float) (viewWidth / 2.0);
			float y = (float) (viewHeight / 2.0 + scrollOffset);
			// 直接用文字中心的中心来作校准
			Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
			y = (float) (y - (fontMetricsInt.bottom / 2.0 + fontMetricsInt.top / 2.0));
			String s = items.get(selectedIndex).toString();
			// The centre text is cut to 5 characters plus an ellipsis; neighbours are cut to 7.
			if (s.length() > 5) {
				s = s.substring(0, 5) + "...";
			}
			canvas.drawText(s, x, y, paint);

			// draw on top
			for (int i = 1; selectedIndex - i >= 0; i++) {
				drawItem(canvas, i, -1);
			}
			// draw on bottom
			for (int i = 1; selectedIndex + i < items.size(); i++) {
				drawItem(canvas, i, 1);
			}
		}
	}

	protected void drawItem(Canvas canvas, int position, int forward) {
		// Rows sit 2.8 × minTextSize apart. forward is −1 above and +1 below, so a positive
		// scrollOffset brings upper rows closer to the centre and pushes lower ones away.
		float dist = minTextSize * 2.8f * position + forward * scrollOffset;
		float scale = getScale(viewHeight / 4.0f, dist);
		float size = minTextSize + (maxTextSize - minTextSize) * scale;
		paint.setTextSize(size);
		paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));

		float y = (float) (viewHeight / 2.0 + dist * forward);
		// 直接用文字中心的中心来作校准
		Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
		y = (float) (y - (fontMetricsInt.bottom / 2.0 + fontMetricsInt.top / 2.0));
		String s = items.get(selectedIndex + forward * position).toString();
		if (s.length() > 7) {
			s = s.substring(0, 7) + "...";
		}
		canvas.drawText(s, (float) (viewWidth / 2.0), y, paint);
	}

	// f(x)=1-x^2 of the relative offset, clamped at 0, gives the scale
    protected float getScale(float yRange, float yOffset) {
        float xValue = (float) (1.0 - Math.pow(yOffset / yRange, 2));
        return xValue < 0 ? 0 : xValue;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onTouchUp(event);
				break;
		}
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A cancelled Timer cannot schedule again, so a new one is made once detach has cancelled
		// the old one.
		if (timer == null) {
			timer = new Timer();
			if (flingTask != null) {
				flingTask = new FlingTask(handler);
				timer.schedule(flingTask, 0, 10);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	protected void onTouchDown(MotionEvent event) {
		if (flingTask != null) {
			// A new touch stops any settle in progress without reporting a selection.
			flingTask.cancel();
			flingTask = null;
		}
		lastTouchY = event.getY();
	}

	protected void onTouchMove(MotionEvent event) {
		float offset = event.getY() - lastTouchY;
		scrollOffset += offset;
		// Example: a minTextSize of 39 px gives rows of 109.2 px and a threshold of 54.6. An
		// offset of 60 rotates the list and becomes −49.2, so the text stays where the finger put
		// it.
		if (scrollOffset > (minTextSize * 2.8f / 2.0f)) {
			moveLastToFront();
			scrollOffset = scrollOffset - minTextSize * 2.8f;
		} else if (scrollOffset < -minTextSize * 2.8f / 2.0f) {
			moveFirstToEnd();
			scrollOffset = scrollOffset + minTextSize * 2.8f;
		}
		lastTouchY = event.getY();
		invalidate();
	}

	protected void onTouchUp(MotionEvent event) {
		// A release without movement starts no settle, so no selection is reported.
		if (Math.abs(scrollOffset) < 0.0001) {
			scrollOffset = 0;
			return;
		}
		if (flingTask != null) {
			flingTask.cancel();
			flingTask = null;
        }
        flingTask = new FlingTask(handler);
		timer.schedule(flingTask, 0, 10);
	}

    /**
     * new Handler() binds to the looper of the thread that constructs the view, so handleMessage
     * runs there rather than on the Timer thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: an offset of 7 settles as 5, 3, 1, then snaps to 0 on the fourth message.
            // Only a message that still finds flingTask set reports the selection.
            if (Math.abs(scrollOffset) < 2f) {
                scrollOffset = 0;
                if (flingTask != null) {
                    flingTask.cancel();
                    flingTask = null;
                    notifySelected();
                }
            } else {
                // step the offset back toward zero
                scrollOffset = scrollOffset - scrollOffset / Math.abs(scrollOffset) * 2;
			}
			invalidate();
		}
	};

	/**
	 * Runs on the Timer thread and only posts an empty message, leaving all state changes to the
	 * Handler.
	 */
	class FlingTask extends TimerTask {
        Handler handler;

        public FlingTask(Handler handler) {
            this.handler = handler;
        }

		@Override
		public void run() {
            handler.sendMessage(handler.obtainMessage());
		}
	}

}
