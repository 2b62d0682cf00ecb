/*
 * Fresco SimpleDraweeView subclass that keeps a private attached flag beside the drawee's normal
 * behaviour. Both attach callbacks only forward to the superclass, and the two public methods each
 * clear the flag, one of them logging an error first when the flag was set.
 */
package com.jalrarex.chufaba.common.view.fresco;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.util.LogUtils;

public class BaseSimpleDraweeView extends SimpleDraweeView {

	private boolean attached = false;
	
	public BaseSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
		super(context, hierarchy);
		getBlockType();
	}

	public BaseSimpleDraweeView(Context context) {
		super(context);
		getBlockType();
	}

	public BaseSimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getBlockType();
	}

	public BaseSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getBlockType();
	}

	private void getBlockType() {
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * Logs an error through LogUtils when the flag is set, then clears the flag in every case.
	 */
	public void resetAttachState() {
		if (attached) {
			LogUtils.error("callOnAttachedToWindow", " has already attahced 1 1 111 1 1 1 1  1");
		} 
		attached = false;
	}

	public void clearAttachState() {
		if (!attached) {
		}
		attached = false;
	}
}
