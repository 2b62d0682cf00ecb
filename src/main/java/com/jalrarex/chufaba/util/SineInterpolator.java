/*
 * Eases animation progress along a quarter sine wave, moving fast at the start and slowing toward
 * the end.
 */
package com.jalrarex.chufaba.util;

import android.view.animation.Interpolator;

public class SineInterpolator implements Interpolator {
    public SineInterpolator() {

    }

    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(Math.PI * 0.5f * input);
    }

}
