package com.jalrarex.chufaba.common.listener;

/**
 * Lets a fragment with inner pages report the page it now shows.
 */
public interface OnPageChangedListener {
    void onPageChanged(int position);
}
