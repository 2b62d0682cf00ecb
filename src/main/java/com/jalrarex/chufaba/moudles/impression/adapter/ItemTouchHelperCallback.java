/*
 * Sets up drag-to-reorder for a RecyclerView whose first row is a header. A long press starts a
 * drag, only holders of view type 1 can move (in all four directions), and swipe is turned off.
 * onMove refuses drops onto adapter position 0 and reports positions minus one to an
 * ItemMoveListener, so the listener gets data indices. onSelectedChanged and clearView call the
 * holder's ItemTouchStateListener hooks when a drag starts and ends, skipping position 0.
 */
package com.jalrarex.chufaba.moudles.impression.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchStateListener;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private ItemMoveListener moveListener;

    public ItemTouchHelperCallback(ItemMoveListener listener) {
        moveListener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Flags of zero mean the holder can be neither dragged nor swiped; only view type 1 gets
        // drag flags.
        int movementFlags = makeMovementFlags(0, 0);
        if (viewHolder.getItemViewType() == 1) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            movementFlags = makeMovementFlags(dragFlags, 0);
        }
        return movementFlags;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder,
                          RecyclerView.ViewHolder targetHolder) {
        // Returning false keeps the header at position 0, and ItemTouchHelper does not count the
        // move.
        if (targetHolder.getAdapterPosition() == 0) {
            return false;
        }
        if (moveListener != null) {
            // Subtracting one turns list positions into data indices. For example, dragging row 3
            // over row 2 reports 2 to 1.
            moveListener.onItemMove(srcHolder.getAdapterPosition() - 1, targetHolder.getAdapterPosition() - 1);
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchStateListener && viewHolder.getAdapterPosition() != 0)
            ((ItemTouchStateListener) viewHolder).onItemClear();
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is reported when a drag ends, so only the start of a drag dims the
        // holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE &&
                viewHolder instanceof ItemTouchStateListener && viewHolder.getAdapterPosition() != 0)
            ((ItemTouchStateListener) viewHolder).onItemSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                        int fromPos, RecyclerView.ViewHolder targetHolder, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, targetHolder, toPos, x, y);
    }

    public interface ItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }
}
