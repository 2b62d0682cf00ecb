/*
 * Callback that reports a scrolled-to index, plus a query for whether scrolling is in progress.
 */
package com.jalrarex.chufaba.common.callback.scroll;

public interface ScrollStateListener {

    void onScrolled(int index);

    boolean isScrolling();
}
