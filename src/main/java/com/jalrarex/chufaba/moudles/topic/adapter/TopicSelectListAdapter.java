/*
 * Lists topics with a check icon so the user can check or uncheck them, up to a limit. The adapter
 * holds the caller's list by reference, and toggling writes the hasCheck flag directly onto those
 * TopicVO items, so the caller sees the choices without a callback. selectedCount starts from the
 * constructor value and changes by one on each toggle; it is never recomputed from the flags. A
 * check that would go past five is refused with a toast. Each accepted change is reported by topic
 * name to an optional TopicSelectionListener.
 */
package com.jalrarex.chufaba.moudles.topic.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.listener.TopicSelectionListener;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.List;

public class TopicSelectListAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller rather than copied; hasCheck changes made here are visible in the
     * caller's list.
     */
    private List<TopicVO> topics = null;
    private ItemClickListener itemClickListener;
    /**
     * Includes whatever count the caller passed in, so it can differ from the number of items
     * flagged hasCheck in this list.
     */
    private int selectedCount = 0;
    private TopicSelectionListener selectionListener;

    public TopicSelectListAdapter(List<TopicVO> topics, int selectedCount) {
        this.topics =topics;
        this.selectedCount = selectedCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v        = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_select_list_item_layout,
                                                                         parent, false);
        return new TopicSelectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Positions outside the list are skipped without touching the holder.
        if(position < 0 || position >= topics.size()){
            return;
        }
        TopicVO topic = topics.get(position);
        // A null entry returns early, so a recycled holder keeps whatever it showed before.
        if(topic == null){
            return;
        }

        TopicSelectViewHolder topicViewHolder = (TopicSelectViewHolder) holder;
        topicViewHolder.position = position;

        topicViewHolder.nameView.setText("#" + topic.mName + "#");

        topicViewHolder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
        // Only a tap on the name toggles selection; a new listener is made on every bind so it
        // captures this position and this holder's icon.
        topicViewHolder.nameView.setOnClickListener(new TopicCheckListener(position, topicViewHolder.checkIcon));

        // The icon follows the stored flag, so a recycled row shows the correct state for its new
        // item.
        if (topics.get(position).hasCheck) {
            topicViewHolder.checkIcon.setImageResource(R.drawable.destination_add_checked);
        } else {
            topicViewHolder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
        }
    }

    @Override
    public int getItemCount() {
        return topics != null ? topics.size() : 0;
    }

    public void setSelectionListener(TopicSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class TopicSelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView           nameView;
        public ImageView           checkIcon;
        public int position;

        public TopicSelectViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.topic_name);
            checkIcon = (ImageView) itemView.findViewById(R.id.topic_image_checked);
        }

        /**
         * Row taps do nothing here, and the constructor does not register this holder as a click
         * listener.
         */
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Refuses once five or more are counted. For example, a count of 4 is allowed and becomes 5,
     * and the next attempt sees 5 > 4, shows the toast and returns false.
     */
    private boolean canSelectMore() {
        if (selectedCount > 4) {
            ToastUtils.showMessage("只能选择五个");
            return false;
        }
        return true;
    }

    class TopicCheckListener implements View.OnClickListener {

        int position;
        ImageView checkIcon;

        public TopicCheckListener(int position ,ImageView  checkIcon ) {
            this.position = position;
            this.checkIcon = checkIcon;
        }

        @Override
        public void onClick(View v) {
            // A checked item is unchecked; an unchecked one is checked only if the limit allows.
            if (topics.get(position).isHasCheck()) {
                selectedCount--;
                // Clamped at 0 so a caller-supplied count lower than the flagged items cannot go
                // negative.
                if (selectedCount < 0) {
                    selectedCount = 0;
                }
                topics.get(position).setHasCheck(false);
                // The icon is changed directly rather than by notifying the adapter, so no rebind
                // happens.
                checkIcon.setImageResource((R.drawable.destination_add_unchecked));
                if(selectionListener != null){
                    selectionListener.onTopicDeselected(topics.get(position).getName());
                }
            } else {
                // When refused, neither the flag, the icon nor the listener is touched.
                if (canSelectMore()) {
                    selectedCount++;
                    topics.get(position).setHasCheck(true);
                    checkIcon.setImageResource((R.drawable.destination_add_checked));
                    if(selectionListener != null){
                        selectionListener.onTopicSelected(topics.get(position).getName());
                    }
                }
            }
        }
    }
}
