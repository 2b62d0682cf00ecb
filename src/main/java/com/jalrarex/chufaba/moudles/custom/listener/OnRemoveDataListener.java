/*
 * Callback receiving the position of an item to remove.
 */
package com.jalrarex.chufaba.moudles.custom.listener;

public interface OnRemoveDataListener {
    void onRemove(int position);
}
