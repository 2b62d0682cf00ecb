/*
 * Extends the support library's default RecyclerView item animator. It logs a debug line when each
 * move, change or add animation finishes, and it calls an optional listener after each removal
 * animation finishes. Callers set the listener through the public field; when it is null, removals
 * finish with no callback.
 */
package com.jalrarex.chufaba.common.anim;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

import com.jalrarex.chufaba.util.LogUtils;

public class CustomDefaultAnimator extends DefaultItemAnimator {

	public AnimationListener listener;

	public static interface AnimationListener {
		void onAnimationFinished();
	}

	@Override
	public void endAnimation(RecyclerView.ViewHolder item) {
		super.endAnimation(item);
	}

	@Override
	public void onRemoveStarting(RecyclerView.ViewHolder item) {
		super.onRemoveStarting(item);
	}

	@Override
	public void onMoveFinished(RecyclerView.ViewHolder item) {
		super.onMoveFinished(item);
		LogUtils.debug("TAG", "onMoveFinished");
	}

	@Override
	public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
		super.onChangeFinished(item, oldItem);
		LogUtils.debug("TAG", "onChangeFinished");
	}

	@Override
	public void onAddFinished(RecyclerView.ViewHolder item) {
		super.onAddFinished(item);
		LogUtils.debug("TAG", "onAddFinished");
	}

	@Override
	public void onRemoveFinished(RecyclerView.ViewHolder item) {
		super.onRemoveFinished(item);
		// The null check lets the animator run with no listener attached, since nothing here sets
		// the field.
		if (listener != null) {
			listener.onAnimationFinished();
		}
	}
}
