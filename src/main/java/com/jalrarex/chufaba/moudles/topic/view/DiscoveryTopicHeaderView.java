/*
 * Builds the header of a topic discovery screen from a list of topics. The first topic fills a
 * large image and title, the second and third fill left and right image tiles, and topics from
 * index 3 on fill two-column text rows added to contentLayout. A cell showing the topic_last_title
 * string opens TopicLastActivity. The left cell of the last row built is kept in lastTopicView, so
 * a hot city given through setHotCity, before or after setData, can take it over with a link to
 * that city's detail page. Topic cells carry their name as a tag, which the click listener reads
 * to open TopicDetailActivity.
 */
package com.jalrarex.chufaba.moudles.topic.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.TopicDraweeView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.SerchTopics.Topic;
import com.jalrarex.chufaba.model.VO.topic.TopicVO;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicLastActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryTopicHeaderView extends LinearLayout {

    private BaseSimpleDraweeView headerImage;
    private TopicDraweeView leftImage;
    private TopicDraweeView rightImage;
    private TextView titleView;
    private LinearLayout contentLayout;
    private List<TopicVO> topics = new ArrayList<TopicVO>();
    /**
     * Left cell of the most recently inflated grid row; both bindGridTopics and setHotCity write
     * the hot city into it.
     */
    TextView lastTopicView = null;
    private Context context;
    /**
     * When set, its name and url replace the content of lastTopicView and open the detail screen
     * as a city topic.
     */
    private Topic hotCity;
    private View.OnClickListener hotCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            context.startActivity(new Intent(context, TopicDetailActivity.class)
                    .putExtra(TopicDetailActivity.EXTRA_TOPIC_URL, hotCity.getUrl())
                    .putExtra(TopicDetailActivity.EXTRA_CITY_TOPIC, true));
        }
    };
    private View.OnClickListener topicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each view given this listener has its topic name set as tag before the listener is
            // attached.
            String topicName = v.getTag().toString();
            LogUtils.warn("topicName >", topicName);
            context.startActivity(new Intent(context, TopicDetailActivity.class).putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, topicName));
        }
    };
    private View.OnClickListener lastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            context.startActivity(new Intent(context, TopicLastActivity.class));
        }
    };

    public DiscoveryTopicHeaderView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public DiscoveryTopicHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.discovery_topic_header_layout, this, true);

        headerImage = (BaseSimpleDraweeView) findViewById(R.id.simple_drawee_view);
        titleView = (TextView) findViewById(R.id.topic_name);
        contentLayout = (LinearLayout) findViewById(R.id.discovery_topic_content_layout);
        leftImage = (TopicDraweeView) findViewById(R.id.simple_drawee_view_left);
        rightImage = (TopicDraweeView) findViewById(R.id.simple_drawee_view_right);
    }

    public void setData(List<TopicVO> topics) {
        // Grid rows from an earlier call are removed, but the top image and tiles are only
        // overwritten. With a null list they keep their old content.
        contentLayout.removeAllViews();
        this.topics.clear();
        if (topics != null) {
            this.topics.addAll(topics);

            bindTopics();
        }
    }

    private void bindTopics() {
        // An empty list leaves the header with no grid rows after clearing.
        if (topics.size() > 0) {

            bindTopTopics();

            bindGridTopics();
        }
    }

    /**
     * Reads indices 0 to 2 when present; missing entries are treated as null, and entries themselves
     * may be null.
     */
    private void bindTopTopics() {
        // Only the header image gets a click listener; the left and right tiles are display only.
        TopicVO headerTopic = topics.get(0);
        TopicVO leftTopic = topics.size() > 1 ? topics.get(1) : null;
        TopicVO rightTopic = topics.size() > 2 ? topics.get(2) : null;
        if (headerTopic != null) {
            ImageUtils.displayImage(headerTopic.getImage(), headerImage);
            titleView.setText(wrapTopicName(headerTopic.getName()));
            headerImage.setTag(headerTopic.getName());
            headerImage.setOnClickListener(topicClickListener);
        }
        if (leftTopic != null) {
            leftImage.setImageUrl(leftTopic.getImage());
            leftImage.setTopicText(wrapTopicName(leftTopic.getName()));
        }
        if (rightTopic != null) {
            rightImage.setImageUrl(rightTopic.getImage());
            rightImage.setTopicText(wrapTopicName(rightTopic.getName()));
        }
    }

    private void bindGridTopics() {

        // topics from index 3 on are laid out two per row
        for (int i = 3; i < topics.size(); i++) {
            // Only odd indices start a row, and each row also uses index i + 1, so even indices
            // are skipped. For a size of 6, i=3 builds the row for topics 3 and 4, and i=5 builds
            // the row for topic 5 plus the link.
            if (i % 2 == 1) {
                View v = LayoutInflater.from(context).inflate(R.layout.discovery_topic_header_item_layout, null);
                lastTopicView = (TextView) v.findViewById(R.id.left_topic);
                TextView rightTopicView = (TextView) v.findViewById(R.id.right_topic);
                View dividerView = v.findViewById(R.id.divider_bottom);

                lastTopicView.setVisibility(View.VISIBLE);
                lastTopicView.setText(wrapTopicName(topics.get(i).getName()));
                lastTopicView.setTag(topics.get(i).getName());

                lastTopicView.setOnClickListener(topicClickListener);

                // When i is the last index (an even list size), the right cell becomes the link to
                // TopicLastActivity and the row's bottom divider is hidden.
                if (i + 1 == topics.size()) {
                    rightTopicView.setText(R.string.topic_last_title);

                    rightTopicView.setOnClickListener(lastClickListener);
                    dividerView.setVisibility(View.GONE);

                } else {
                    rightTopicView.setVisibility(View.VISIBLE);
                    rightTopicView.setText(wrapTopicName(topics.get(i + 1).getName()));
                    rightTopicView.setTag(topics.get(i + 1).getName());
                    rightTopicView.setOnClickListener(topicClickListener);
                }

                contentLayout.addView(v);
            }
        }

        // With an odd size, the last topic is paired, so the link needs its own row. For a size of
        // 5, the rows are (3,4) and then this one; for a size of 1 or 3, the loop builds nothing
        // and only this row appears. A size of 2 gets no grid row and no link.
        if (topics.size() % 2 == 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.discovery_topic_header_item_layout, null);
            lastTopicView = (TextView) v.findViewById(R.id.left_topic);
            TextView rightTopicView = (TextView) v.findViewById(R.id.right_topic);
            View dividerView = v.findViewById(R.id.divider_bottom);
            // INVISIBLE keeps the left cell's space so the link stays in the right column; this
            // empty cell is also what a hot city fills.
            lastTopicView.setVisibility(View.INVISIBLE);
            rightTopicView.setText(R.string.topic_last_title);
            rightTopicView.setOnClickListener(lastClickListener);
            dividerView.setVisibility(View.GONE);
            contentLayout.addView(v);
        }
        // Reapplies a hot city set earlier, because the rows just built replaced the cell it had
        // been written into.
        if (hotCity != null && lastTopicView != null) {
            lastTopicView.setVisibility(View.VISIBLE);
            lastTopicView.setText(wrapTopicName(hotCity.getName()));
            lastTopicView.setTag(hotCity.getName());
            lastTopicView.setOnClickListener(hotCityClickListener);

        }
    }

    public void setHotCity(Topic hotCity) {
        this.hotCity = hotCity;
        // If no grid row exists yet, the city is only stored and applied by the next
        // bindGridTopics.
        if (lastTopicView != null) {
            lastTopicView.setVisibility(View.VISIBLE);
            lastTopicView.setText(wrapTopicName(hotCity.getName()));
            lastTopicView.setTag(hotCity.getName());
            lastTopicView.setOnClickListener(hotCityClickListener);

        }
    }

    /**
     * A null name becomes "#null#" through string concatenation.
     */
    private String wrapTopicName(String topicName) {
        return "#" + topicName + "#";
    }
}
