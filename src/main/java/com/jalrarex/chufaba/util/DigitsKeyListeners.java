/*
 * Key listeners that limit text input to the given characters, without checking how many times
 * each one appears.
 */
package com.jalrarex.chufaba.util;

import android.text.method.DigitsKeyListener;

public class DigitsKeyListeners {
    public static DigitsKeyListener getDigitsListener() {
        return DigitsKeyListener.getInstance("0123456789");
    }

    public static DigitsKeyListener getDecimalListener() {
        // Dots may appear anywhere and any number of times, so text like "1.2.3" passes.
        return DigitsKeyListener.getInstance("0123456789.");
    }
}
