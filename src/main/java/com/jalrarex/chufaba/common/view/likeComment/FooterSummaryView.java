/*
 * Footer that shows an optional summary text above a bottom divider line. The constructors inflate
 * the footer layout into this view and look up its parts. setSummary shows or hides the summary
 * block, and the two line methods either hide the divider or give it a left indent.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

public class FooterSummaryView extends LinearLayout {

	private Context context;
	private LinearLayout summaryLayout;
	private TextView summaryText;
	private LinearLayout contentLayout;

	public FooterSummaryView(Context context) {
		super(context, null);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.journal_preview_activity_footer, this, true);
		initViews();
	}

	public FooterSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.journal_preview_activity_footer, this, true);
		initViews();
	}

	private void initViews() {
		summaryLayout = (LinearLayout) findViewById(R.id.journal_preview_summary_layout);
		summaryText = (TextView) findViewById(R.id.journal_preview_summary_text);
		contentLayout = (LinearLayout) findViewById(R.id.content);
		// set layout params
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * INVISIBLE rather than GONE, so the line keeps its space and the footer height does not
	 * change.
	 */
	public void hideBottomLine() {
		View view = findViewById(R.id.journal_preview_summary_bottom_line_view);
		view.setVisibility(INVISIBLE);
	}

	public void indentBottomLine() {
		FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.journal_preview_summary_bottom_line_layout);
		// The cast needs the divider's frame to sit directly inside a LinearLayout, and any other
		// parent throws ClassCastException. The 16dp margin is converted to pixels for the current
		// screen.
		LinearLayout.LayoutParams layoutParams = (LayoutParams) bottomLayout.getLayoutParams();
		layoutParams.leftMargin = DisplayUtil.dpToPx(16.0F);
		bottomLayout.setLayoutParams(layoutParams);
	}

	/**
	 * A null or blank summary removes the summary block from layout entirely.
	 */
	public void setSummary(String summary) {
		if (!StringUtils2.isBlank(summary)) {
			summaryLayout.setVisibility(View.VISIBLE);
			summaryText.setText(summary);
		} else {
			summaryLayout.setVisibility(View.GONE);
		}
	}

}
