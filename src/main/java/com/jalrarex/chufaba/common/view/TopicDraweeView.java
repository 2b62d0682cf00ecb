/*
 * A clickable tile that shows a topic image and its name; tapping anywhere on it opens
 * TopicDetailActivity with the displayed name as the topic. The name is held only in topicText, so
 * setTopicText must be called before a click for the detail screen to receive a topic.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class TopicDraweeView extends RelativeLayout implements View.OnClickListener {
	
	private BaseSimpleDraweeView drawee;
	private TextView topicText;

	public TopicDraweeView(Context context) {
		super(context);
		initViews(context);
	}
	
	public TopicDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public TopicDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_topic_drawee, this, true);
		drawee = (BaseSimpleDraweeView) findViewById(R.id.topic_drawee_discovery);
		topicText = (TextView) findViewById(R.id.topic_txt_discovery);
		// The tile is its own click listener, so taps on the image or the text also reach onClick.
		setOnClickListener(this);
	}
	
	public void setImageUrl(String url) {
		ImageUtils.displayImage(url, drawee);
	}
	
	public void setTopicText(String text) {
		topicText.setText(text);
	}

	@Override
	public void onClick(View v) {
		// Sends the text view's current CharSequence rather than a stored String, so the extra
		// matches whatever is on screen at click time.
		this.getContext().startActivity(new Intent(this.getContext(), TopicDetailActivity.class)
				.putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, topicText.getText()));
	}

}
