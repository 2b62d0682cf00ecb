/*
 * Stand-in for the CircularReveal backport's SupportAnimator (io.codetail.animation, from the
 * ozodrukh CircularReveal library, which Maven Central does not serve). It wraps a platform
 * Animator made by ViewAnimationUtils (the platform's own circular reveal on API 21 and up, a
 * fade below that) and remembers how it was made, so reverse() can run it the other way.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

public class SupportAnimator {

    private final Animator animator;
    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;

    SupportAnimator(Animator animator, View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.animator = animator;
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }

    public void addListener(final AnimatorListener listener) {
        if (listener == null) {
            return;
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    /** A new animator for the same view that runs from the end radius back to the start. */
    public SupportAnimator reverse() {
        if (isRunning()) {
            return null;
        }
        SupportAnimator reversed = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, endRadius, startRadius);
        reversed.animator.setDuration(animator.getDuration());
        return reversed;
    }

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    /** An AnimatorListener whose callbacks do nothing; override the ones needed. */
    public static abstract class SimpleAnimatorListener implements AnimatorListener {
        @Override
        public void onAnimationStart() {
        }

        @Override
        public void onAnimationEnd() {
        }

        @Override
        public void onAnimationCancel() {
        }

        @Override
        public void onAnimationRepeat() {
        }
    }
}
