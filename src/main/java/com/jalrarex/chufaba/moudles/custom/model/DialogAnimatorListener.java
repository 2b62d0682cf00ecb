/*
 * Declares two no-argument callbacks, onAnimationStart and onAnimationEnd, for the start and end
 * of a dialog animation.
 */
package com.jalrarex.chufaba.moudles.custom.model;

public interface DialogAnimatorListener {
    void onAnimationStart();

    void onAnimationEnd();
}
