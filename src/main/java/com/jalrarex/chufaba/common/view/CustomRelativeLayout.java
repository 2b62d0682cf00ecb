/*
 * A RelativeLayout whose onInterceptTouchEvent returns only the flag set by setIntercept: false by
 * default, so children get touches, and true makes it take every gesture from its children.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	private boolean intercept;
	
	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return this.intercept;
	}
	
	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

}
