package com.jalrarex.chufaba.common.listener;

/**
 * Told by ObservableScrollView about scrolling and about the touches it takes for paging between
 * its left and right pages, and asked which page shows and whether the right page is editing.
 */
public interface ScrollViewListener {
    void onScrolled();

    void onTouchDown(float downX, float downY);

    /**
     * A horizontal swipe from downX to upX.
     */
    void onTouchUp(float downX, float upX, boolean leftPageShown, boolean rightPageShown);

    /**
     * A touch that ended without a swipe; the pages go back where they were.
     */
    void onTouchReset();

    boolean isLeftPageShown();

    boolean isRightPageShown();

    boolean isEditing();
}
