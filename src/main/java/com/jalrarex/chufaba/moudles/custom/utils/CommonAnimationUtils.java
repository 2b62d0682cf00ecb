/*
 * Builds fade-in and fade-out alpha animations of a given length.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 常用动画
 */
public class CommonAnimationUtils {

    public static Animation getFadeInAnimation(long duration) {
        // Each call creates a new animation, so listeners or settings added by one caller do not
        // affect another.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation getFadeOutAnimation(long duration) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        return animation;
    }
}
