/*
 * Stand-in for the CircularReveal backport's ViewAnimationUtils (io.codetail.animation, not
 * served by Maven Central): on API 21 and up it uses the platform's own circular reveal; below
 * that it fades the view in (growing radius) or out (shrinking radius).
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        Animator animator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        } else {
            animator = endRadius >= startRadius
                    ? ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                    : ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        }
        return new SupportAnimator(animator, view, centerX, centerY, startRadius, endRadius);
    }
}
