package com.jalrarex.chufaba.common.logic;

/**
 * Asks the hosting screen to show or hide its action bar, for example while a full-screen photo
 * is shown over a fragment.
 */
public interface ActionBarToggleListener {
    void onShowActionBar();

    void onHideActionBar();
}
