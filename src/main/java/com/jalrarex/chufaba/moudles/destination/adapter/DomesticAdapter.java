/*
 * Shows Guide entries as a grid of DestinationItemView cells built in code, with no inflated
 * layout. Each bind first sizes the cell from the screen width and the style, then hands the cell
 * its Guide.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.common.view.DestinationItemView;
import com.jalrarex.chufaba.model.Destination.Guide;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class DomesticAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Guide> guides = new ArrayList<>();
    /**
     * Left at 0 by the two-argument constructor, so only an explicit 100 selects the narrower
     * sizing.
     */
    private int style;

    public DomesticAdapter(Context context, List<Guide> guides) {
        this.context = context;
        this.guides = guides;
    }

    public DomesticAdapter(Context context, int style, List<Guide> guides) {
        this.context = context;
        this.style = style;
        this.guides = guides;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DomesticViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DomesticViewHolder createHolder(ViewGroup parent, int viewType) {
        DestinationItemView destinationItemView = new DestinationItemView(context);
        return new DomesticViewHolder(destinationItemView);
    }

    public void bindHolder(DomesticViewHolder viewHolder, int position) {
        // The size has to be set on every bind because cells are created in code with no layout
        // parameters.
        applyItemSize(viewHolder.destinationView);
        viewHolder.destinationView.setData(guides.get(position));
    }

    @Override
    public int getItemCount() {
        return guides.size();
    }

    class DomesticViewHolder extends RecyclerView.ViewHolder {
        private DestinationItemView destinationView;

        public DomesticViewHolder(View itemView) {
            super(itemView);
            destinationView = (DestinationItemView) itemView;
        }
    }

    // Style 100 fits two items into two thirds of the screen width, otherwise three items span it.
    private void applyItemSize(DestinationItemView itemView) {
        int width = 0;
        if (style == 100) {
            // With a 1080 px screen where 16 dp is 48 px, 1080*2/3 = 720, minus 48 is 672, and
            // 672/2 gives a width of 336.
            width = DisplayUtil.getScreenWidth() * 2 / 3 - DisplayUtil.dpToPx(16.0F);
            width /= 2;
        } else {
            width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F);
            width /= 3;
        }
        // The division happens before the multiplication, so a width of 340 gives 113*4 = 452
        // rather than 453. A width of 336 gives a height of 448.
        int height = (width / 3) * 4;
        itemView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

}
