/*
 * Declares two no-argument callbacks for an item being selected and then cleared.
 */
package com.jalrarex.chufaba.moudles.plan.adapter2;

public interface ItemTouchStateListener {
    void onItemSelected();

    void onItemClear();
}
