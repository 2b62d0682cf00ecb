/*
 * Callback pair reporting that the item at a position was selected or deselected.
 */
package com.jalrarex.chufaba.common.callback;

public interface ItemActionListener {
    void onItemSelected(int position);
    void onItemDeselected(int position);
}
