/*
 * Image view that shrinks to 80% of its size when pressed and grows back to full size on release
 * or cancel. It uses two 300 ms nineoldandroids ObjectAnimators, one for X scale and one for Y
 * scale. The event is then passed on to ImageView, so normal touch and click handling still runs.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 当按钮被按下时，尺寸被缩小；当按钮松开时，尺寸变大。
 */
public class ClickScaleImageView extends ImageView {

    public ClickScaleImageView(Context context) {
        super(context);
    }

    public ClickScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each animation starts from the fixed value 1.0 rather than the current scale. A
                // press that comes during the grow animation therefore jumps to full size first.
                ObjectAnimator.ofFloat(this, "ScaleX", 1.0f, 0.8f).setDuration(300).start();
                ObjectAnimator.ofFloat(this, "ScaleY", 1.0f, 0.8f).setDuration(300).start();
                break;

            // ACTION_UP and ACTION_CANCEL run the grow animation. Every other action
            // leaves the scale unchanged.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ObjectAnimator.ofFloat(this, "ScaleX", 0.8f, 1.0f).setDuration(300).start();
                ObjectAnimator.ofFloat(this, "ScaleY", 0.8f, 1.0f).setDuration(300).start();
                break;

            default:
                break;
        }

        // The result comes from ImageView, so whether the rest of the gesture reaches this view
        // depends on its clickable state.
        return super.onTouchEvent(event);
    }
}
