/*
 * Shows Country entries as DestinationAbroadView rows with a single selected row. Tapping a row
 * records its position and redraws every row so only that row appears selected. It then tells the
 * optional SlideUpListDialog listener which position was chosen.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.common.view.destination.DestinationAbroadView;
import com.jalrarex.chufaba.model.DetailAbroad.Country;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Country> countries = new ArrayList<>();
    private SlideUpListDialog.OnItemClickListener callback;
    /**
     * Defaults to 0, so the first country appears selected until a row is tapped.
     */
    private int selectedPosition;

    public ListAdapter(Context context, List<Country> countries) {
        this.context = context;
        this.countries = countries;
    }

    /**
     * Optional. When no callback is set, taps still move the highlight.
     */
    public void setCallback(SlideUpListDialog.OnItemClickListener callback) {
        this.callback = callback;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AbroadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AbroadViewHolder createHolder(ViewGroup parent, int viewType) {
        DestinationAbroadView abroadItemView = new DestinationAbroadView(context);
        return new AbroadViewHolder(abroadItemView);
    }

    public void bindHolder(AbroadViewHolder viewHolder, int position) {
        // Both branches are needed because recycled views may still show the selection state from
        // another row.
        if (position == selectedPosition) {
            viewHolder.abroadView.showSelected();
        } else {
            viewHolder.abroadView.showUnselected();
        }
        viewHolder.abroadView.setData(countries.get(position));
        // The listener keeps the bind-time position, which is also the value passed to the
        // callback.
        viewHolder.abroadView.setOnClickListener(new ItemClickListener(position));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    class AbroadViewHolder extends RecyclerView.ViewHolder {
        DestinationAbroadView abroadView;

        public AbroadViewHolder(View itemView) {
            super(itemView);
            abroadView = (DestinationAbroadView) itemView;
        }
    }

    class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The selection has to be stored before notifyDataSetChanged. That call rebinds every
            // row, which clears the old highlight and applies the new one.
            selectedPosition = position;
            notifyDataSetChanged();

            if (callback != null) {
                callback.onClick(position);
            }
        }
    }
}
