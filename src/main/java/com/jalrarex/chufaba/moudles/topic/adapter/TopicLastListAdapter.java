/*
 * Shows topics in a RecyclerView, one row each, with the name wrapped in '#' and either the
 * topic's image or a bundled cover. The adapter keeps its own list, filled from the constructor
 * argument and later replaced by setTopics or extended by addTopics. Each of those calls refreshes
 * the whole list. Every view holder records the position it was last bound to, so a tap on a row
 * reports that index to the registered ItemClickListener, and the listener can pass it to getItem
 * to fetch the topic.
 */
package com.jalrarex.chufaba.moudles.topic.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.ItemClickListener;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.SerchTopics.Topic;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicLastListAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the adapter: callers' elements are copied in with addAll, so changes to the
     * caller's list show only after setTopics or addTopics.
     */
    private List<Topic> topics = new ArrayList<Topic>();
    private ItemClickListener itemClickListener;

    public TopicLastListAdapter(List<Topic> topics) {
        if (topics != null) {
            this.topics.addAll(topics);
        }
    }

    /**
     * Clears first and then copies, so the argument must not be null; a null list would throw
     * after the old rows are already gone.
     */
    public void setTopics(List<Topic> topics) {
        this.topics.clear();
        this.topics.addAll(topics);

        notifyDataSetChanged();
    }

    /**
     * Appends to the end and refreshes every row, not just the inserted range.
     */
    public void addTopics(List<Topic> topics) {
        this.topics.addAll(topics);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v        = LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_last_list_item_layout,
                                                                         parent, false);
        return new TopicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Topic topic      = topics.get(position);
        TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
        // Stored on the holder so its click handler reports the index this recycled view currently
        // shows.
        topicViewHolder.position = position;
        topicViewHolder.nameView.setText("#" + topic.getName() + "#");
        // Logs every bind, printing the text "null" when the topic has no image.
        LogUtils.warn("onBindViewHolder ", "position:" + position + "  topic.img>" + (topic.getImage() == null ? "null" : topic.getImage()));
        if (!StringUtils2.isBlank(topic.getImage())) {
            ImageUtils.displayImage(topic.getImage(), topicViewHolder.imageView);
        } else {
            // no image: fall back to a bundled cover picked by the name's length
            ImageUtils.displayResImage(ImageUtils.UserImage.getCoverResource(StringUtils2.isBlank(topic.getName()) ? 0 : topic.getName().length()), topicViewHolder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return topics != null ? topics.size() : 0;
    }

    public Topic getItem(int position) {
        return topics.get(position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView           nameView;
        public BaseSimpleDraweeView imageView;
        public int position;

        public TopicViewHolder(View itemView) {
            super(itemView);
            // The holder listens on the whole row, not just the name or image.
            itemView.setOnClickListener(TopicViewHolder.this);
            imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.simple_drawee_view);
            nameView = (TextView) itemView.findViewById(R.id.topic_name);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until setItemClickListener has been called.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }
    }
}
