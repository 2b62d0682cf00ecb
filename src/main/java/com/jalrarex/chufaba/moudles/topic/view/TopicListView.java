/*
 * Shows a space-separated string of topic names as a flowing set of '#name#' text links. setData
 * removes every child and rebuilds them. Each text view carries its plain name as tag, and both
 * the click handling and removeTopic rely on that tag. A tap goes to the listener from
 * setTopicClickListener or, if none was set when the views were built, opens TopicDetailActivity
 * for that name.
 */
package com.jalrarex.chufaba.moudles.topic.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import org.apmem.tools.layouts.FlowLayout;

public class TopicListView extends FlowLayout {

  private Context context;
  /**
   * Read only when views are built, so it must be set before setData to affect them.
   */
  private View.OnClickListener topicClickListener = null;

  private View.OnClickListener defaultClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Views without a tag are ignored.
      if(v.getTag() != null){
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, v.getTag().toString());
        context.startActivity(intent);
      }
    }
  };

  public TopicListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public TopicListView(Context context) {
    this(context, null);
  }

  public void setData(String topics){
    updateTopics(topics);
  }

  public void setEditable(boolean editable){
  }


  public void setTopicClickListener(View.OnClickListener clickListener){
    this.topicClickListener = clickListener;
  }

  private void updateTopics(String topics){
    removeAllViews();
    if(!StringUtils2.isBlank(topics)){
      // Splits on single spaces, so repeated spaces yield empty names shown as "##". For example,
      // "a  b" gives ["a", "", "b"], while trailing spaces are dropped by split.
      String[] topicNames = topics.split(" ");
      if(topicNames != null){
        addTopicViews(topicNames);
      }
    }
  }

  private void addTopicViews(String[] topicNames){
    if(topicNames == null){
      return;
    }

    for(String topicName : topicNames){


      TextView topicNameView = new TextView(context);
      LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // A 16dp gap to the right separates the links; the padding below adds 6dp above and below
      // the text.
      layoutParams.setMargins(0, 0, DisplayUtil.dpToPx(16.0F), 0);
      topicNameView.setLayoutParams(layoutParams);

      topicNameView.setTextSize(14);
      topicNameView.setPadding(0, DisplayUtil.dpToPx(6.0F), 0, DisplayUtil.dpToPx(6.0F));
      topicNameView.setText("#" + topicName + "#");
      topicNameView.setTextColor(context.getResources().getColor(R.color.card_link));
      topicNameView.setTag(topicName);

      if(topicClickListener == null){
        topicNameView.setOnClickListener(defaultClickListener);
      }else{
        topicNameView.setOnClickListener(topicClickListener);
      }
      this.addView(topicNameView);
    }
  }

  public void removeTopic(String topic){
    if(StringUtils2.isBlank(topic)){
      return;
    }

    int removeIndex = -1;
    for(int i = 0; i < getChildCount(); i++){
      View topicNameView = getChildAt(i);
      // Stops at the first child whose tag equals the name exactly, so only one of several
      // duplicates is removed per call.
      if(topicNameView.getTag() != null && !StringUtils2.isBlank(topicNameView.getTag().toString()) && topic.equals(topicNameView.getTag().toString())){
        removeIndex = i;
        break;
      }
    }

    if(removeIndex > -1){
      removeView(getChildAt(removeIndex));
    }
  }
}
