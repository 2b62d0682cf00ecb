/*
 * Forwards each size change, after the superclass has handled it, to a single optional listener.
 * The listener gets both the new and the old dimensions, so it can compare heights itself.
 */
package com.jalrarex.chufaba.moudles.journal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class JournalEditFrameLayout extends FrameLayout {
	
	private OnKeyboardSizeChangeListener keyboardSizeListener;

	public JournalEditFrameLayout(Context context) {
		super(context);
	}
	
	public JournalEditFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public JournalEditFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Replaces any previous listener; passing null stops the callbacks.
	 */
	public void setOnKeyboardSizeChange(OnKeyboardSizeChangeListener keyboardSizeListener){
		this.keyboardSizeListener = keyboardSizeListener;
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// This also fires on the first layout, when the old width and height are 0.
		if(keyboardSizeListener != null){
			keyboardSizeListener.onKeyboardSizeChanged(width, height, oldWidth, oldHeight);
		}
	}
	

	public interface OnKeyboardSizeChangeListener{
		public void onKeyboardSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight);
	}
	
}
