/*
 * Drives long-press drag reordering for the plan detail list, with swiping turned off. Each onMove
 * logs the raw adapter positions, subtracts any BaseRecyclerView header views and hands the result
 * to the listener. While drawn over the other items, the dragged item is scaled to 1.03 by 1.15
 * and its card is raised to 3dp. onSelectedChanged notifies the view holder before the superclass
 * handles the new state. clearView animates the scale back over 100 ms, restores the card's
 * default elevation from resources, then notifies the holder and finally the listener.
 */
package com.jalrarex.chufaba.moudles.plan.callback;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchListener;
import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchStateListener;
import com.jalrarex.chufaba.util.DisplayUtil;

public class PlanDetailTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Gets header-adjusted positions for each move and one onItemMoveOver call per finished drag;
     * it is called without a null check.
     */
    private final ItemTouchListener listener;

    public PlanDetailTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // 视图类型 1 的项不可拖动
        if (lm instanceof LinearLayoutManager && viewHolder.getItemViewType() != 1) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        } else {
            dragFlags = 0;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Logs adapter positions before the header offset is removed, so the numbers can differ
        // from those the listener receives.
        Log.d("Callback_onMove", "from:" + viewHolder.getAdapterPosition() + ", to:" + target.getAdapterPosition());
        int baseCount = 0;
        if (recyclerView instanceof BaseRecyclerView) {
            baseCount = ((BaseRecyclerView) recyclerView).getHeaderViewsCount();
        }
        // With two headers, a move from adapter position 5 to 4 reaches the listener as 3 to 2.
        listener.onItemMove(viewHolder.getAdapterPosition() - baseCount, target.getAdapterPosition() - baseCount);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Set on every draw pass while the item is held; these exact values are where the release
        // animation in clearView starts.
        ViewCompat.setScaleY(viewHolder.itemView, 1.15f);
        ViewCompat.setScaleX(viewHolder.itemView, 1.03f);
        final View cardView = viewHolder.itemView.findViewById(R.id.card_view);
        if (cardView != null && cardView instanceof CardView) {
            ViewCompat.setElevation(cardView, DisplayUtil.dpToPx(3f));
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Only a pick-up (non-idle state) notifies the holder, and this happens before super
        // processes the state change; the return to idle is handled by clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchStateListener) {
                ((ItemTouchStateListener) viewHolder).onItemSelected();
            }

        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(viewHolder.itemView, "scaleX", 1.03f, 1.0f),
                ObjectAnimator.ofFloat(viewHolder.itemView, "scaleY", 1.15f, 1.0f)
        );

        // The 100 ms animation runs from the 1.03/1.15 drag scale back to normal size.
        set.setDuration(100).start();

        final View cardView = viewHolder.itemView.findViewById(R.id.card_view);

        if (cardView != null && cardView instanceof CardView) {
            // Elevation returns to the library's cardview_default_elevation dimension rather than
            // a fixed dp value.
            ViewCompat.setElevation(cardView, cardView.getResources().getDimension(R.dimen.cardview_default_elevation));
        }

        if (viewHolder instanceof ItemTouchStateListener) {
            ((ItemTouchStateListener) viewHolder).onItemClear();
        }

        // Last step of a drag, after the holder has been reset, so the listener can act on the
        // final order.
        listener.onItemMoveOver();
    }

}
