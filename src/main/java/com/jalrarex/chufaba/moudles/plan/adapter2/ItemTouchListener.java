/*
 * Drag-and-drop callbacks that PlanDetailAdapter implements to forward item moves.
 */
package com.jalrarex.chufaba.moudles.plan.adapter2;

public interface ItemTouchListener {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoveOver();
}
