/*
 * Adapter over a list of LocationVO whose view type for each row is that entry's type field and
 * whose row count is the list size. Holder creation goes through createItemViewHolder, and binding
 * does nothing.
 */
package com.jalrarex.chufaba.moudles.impression.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jalrarex.chufaba.model.VO.LocationVO;

import java.util.List;

public class LocationSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<LocationVO> locations;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's view type comes straight from its LocationVO, so any type value passes
        // through unchanged.
        return locations.get(position).type;
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        protected ItemViewHolder() {
            super(null);
        }
    }
}
