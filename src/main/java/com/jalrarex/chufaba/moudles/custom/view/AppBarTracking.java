/*
 * Reports whether an app bar is expanded and whether it is idle.
 */
package com.jalrarex.chufaba.moudles.custom.view;

/**
 * @Package com.jalrarex.chufaba.moudles.custom.view
 */
public interface AppBarTracking {
    boolean isAppBarExpanded();

    boolean isAppBarIdle();
}
