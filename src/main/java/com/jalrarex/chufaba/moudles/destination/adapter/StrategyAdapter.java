/*
 * Shows Guide entries as StrategyView cells, each built in code and given its Guide on bind. The
 * showActions flag is fixed when the adapter is constructed and is applied once to each holder as
 * it is created.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.common.view.StrategyView;
import com.jalrarex.chufaba.model.Destination.Guide;

import java.util.ArrayList;
import java.util.List;

public class StrategyAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Guide> guides = new ArrayList<>();
    /**
     * Read only in the holder constructor, so changing it later would not restyle holders that
     * already exist.
     */
    private boolean showActions;

    public StrategyAdapter(Context context, List<Guide> guides, boolean showActions) {
        this.context = context;
        this.showActions = showActions;
        this.guides = guides;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((StrategyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public StrategyViewHolder createHolder(ViewGroup parent, int viewType) {
        StrategyView strategyView = new StrategyView(context);
        return new StrategyViewHolder(strategyView);
    }

    public void bindHolder(StrategyViewHolder viewHolder, int position) {
        // Only the data is set here. The text colour chosen at creation stays with the view as it
        // is recycled.
        viewHolder.strategyView.setData(guides.get(position));
    }

    @Override
    public int getItemCount() {
        return guides.size();
    }

    class StrategyViewHolder extends RecyclerView.ViewHolder {
        StrategyView strategyView;

        public StrategyViewHolder(View itemView) {
            super(itemView);
            strategyView = (StrategyView) itemView;
            // Applied once per holder rather than on every bind. This works because the flag is
            // the same for every item in this adapter.
            if (showActions) {
                strategyView.applyTextColors();
            }
        }
    }
}
