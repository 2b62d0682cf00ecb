/*
 * Shows PoiCommentVO entries as fixed-size ImpressionItemView cards. Each bind passes the comment
 * to the card, then sets its size and margins based on whether it is the first, last or a middle
 * item.
 */
package com.jalrarex.chufaba.moudles.destination.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.common.view.ImpressionItemView;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class ImpressionItemAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The field starts with its own list, but the constructor replaces it with the caller's list,
     * which decides the item count.
     */
    private List<PoiCommentVO> comments = new ArrayList<>();

    public ImpressionItemAdapter(Context context, List<PoiCommentVO> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImpressionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ImpressionViewHolder createHolder(ViewGroup parent, int viewType) {
        ImpressionItemView itemView = new ImpressionItemView(context);
        return new ImpressionViewHolder(itemView);
    }

    public void bindHolder(ImpressionViewHolder viewHolder, int position) {
        viewHolder.impressionView.setData(comments.get(position));
        // This is half of the screen width after taking off 39 dp. On a 1080 px screen where 39 dp
        // is 117 px, (1080-117)/2 = 481, and the height is 481*4/5 = 384.
        int width = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(39.0F)) / 2;
        int height = width * 4 / 5;
        // The first card gets a 15 dp leading margin and an 8 dp gap, middle cards get the 8 dp
        // gap, and the last card gets a 15 dp trailing margin. With a single item, this first
        // branch wins, so that item has no 15 dp trailing margin.
        if (position == 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(DisplayUtil.dpToPx(15.0F), 0, DisplayUtil.dpToPx(8.0F), 0);
            viewHolder.impressionView.setLayoutParams(layoutParams);
        } else if (position == comments.size() - 1) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(0, 0, DisplayUtil.dpToPx(15.0F), 0);
            viewHolder.impressionView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(0, 0, DisplayUtil.dpToPx(8.0F), 0);
            viewHolder.impressionView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    class ImpressionViewHolder extends RecyclerView.ViewHolder {
        ImpressionItemView impressionView;

        public ImpressionViewHolder(View itemView) {
            super(itemView);
            // Cards are created in code by createHolder, so the item view is always an
            // ImpressionItemView.
            impressionView = (ImpressionItemView) itemView;
        }
    }
}
