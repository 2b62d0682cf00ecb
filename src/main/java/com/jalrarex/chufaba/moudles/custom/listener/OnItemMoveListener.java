package com.jalrarex.chufaba.moudles.custom.listener;

/**
 * Item移动接口
 */

public interface OnItemMoveListener {
    /**
     * 数据交换
     */
    void onItemMove(int fromPosition, int toPosition);
}
