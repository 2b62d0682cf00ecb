/*
 * Shows a list of discovery items as cards: every view holder wraps a new DiscoveryCardView
 * whatever the view type, and binding hands the item at that position to the card's setData.
 */
package com.jalrarex.chufaba.moudles.common.adapter.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.common.view.discovery.DiscoveryCardView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;

import java.util.List;

public class DiscoveryAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Stored as given, not copied, so the count and binds follow whatever the caller's list holds
     * at the time.
     */
    private List<IFindItemVO> items;

    public DiscoveryAdapter(Context context, List<IFindItemVO> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DiscoveryCardView view = new DiscoveryCardView(context);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null list or an out-of-range position leaves the card showing whatever it last showed.
        if (items != null && position >= 0 && position < items.size()) {
            IFindItemVO itemVO = items.get(position);
            ((ItemViewHolder) holder).cardView.setData(itemVO);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private DiscoveryCardView cardView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            cardView = (DiscoveryCardView) itemView;
        }
    }
}
