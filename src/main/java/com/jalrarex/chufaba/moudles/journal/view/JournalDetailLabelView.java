/*
 * Shows a plan's summary: up to four info lines in a two-column CustomGridLayout and its tags as a
 * row of chips, over a blur image. setPlanData is the entry point: it clears both containers,
 * stores the plan, then calls addInfoLabel for each field and addTagLabels for plan_label.
 * addInfoLabel reads the stored plan through getPlanItemSize and getPlanLabelSize, so the plan
 * must be assigned before those calls. setBlurBitmap works independently and shows a mirrored copy
 * of a bitmap.
 */
package com.jalrarex.chufaba.moudles.journal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.service.LocationService;

import java.util.List;

public class JournalDetailLabelView extends FrameLayout {

	private Context context;
	private Plan plan;
	private CustomGridLayout gridLayout;
	private LinearLayout labelLinear;
	private RelativeLayout groupLayout;
	private ImageView blurView;
	private ImageView maskView;

	public JournalDetailLabelView(Context context) {
		super(context);
		initViews(context);
	}

	public JournalDetailLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public JournalDetailLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	/**
	 * Inflates the layout attached to this view as its root, then caches the child views by id;
	 * every constructor calls this, so later methods can use the fields directly.
	 */
	private void initViews(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.journal_detail_label_view, this, true);
		gridLayout = (CustomGridLayout) findViewById(R.id.journal_detail_label_grid);
		labelLinear = (LinearLayout) findViewById(R.id.journal_detail_label_linear);
		groupLayout = (RelativeLayout) findViewById(R.id.journal_detail_label_group);
		blurView = (ImageView) findViewById(R.id.journal_detail_label_blur);
		maskView = (ImageView) findViewById(R.id.journal_detail_label_mask);
	}

	private void addInfoLabel(int type, String value) {
		int labelSize = getPlanItemSize();
		int tagSize = getPlanLabelSize();
		int all = labelSize + tagSize;
		// The whole group hides only when none of the four fields and no tag string pass the
		// filters; the counts are recomputed on every call from the stored plan.
		if(all <= 0){
			groupLayout.setVisibility(View.GONE);
		}else{
			groupLayout.setVisibility(View.VISIBLE);
			// Empty values, the literal string "null" and the default-setting text produce no
			// label, the same filter getPlanItemSize counts with.
			if (value != null && value.length() > 0 && !value.equals("null")
					&& !value.equals(getResources().getString(R.string.journal_preview_default_setting))) {
				TextView label = new TextView(context);
				label.setTextColor(getResources().getColor(R.color.common_white_60));
				label.setGravity(Gravity.CENTER_VERTICAL);
				label.setPadding(5, 0, 0, 0);
				label.setTextSize(10);
				switch (type) {
				case 1:// 选择出发时间
					// Html.fromHtml renders only the caption in white, while the value keeps the
					// text color set above.
					label.setText(Html.fromHtml("<font color =#ffffff>出发时间:	</font>" + value));
					break;
				case 2:// 选择行程紧凑度
					// An unsaved plan (null id) shows just the value; otherwise the plan's
					// duration in days and the number of locations stored for its id are appended
					// in parentheses. If queryAll returns null, the label is still added but
					// without text.
					if (plan.id == null) {
						label.setText(Html.fromHtml("<font color =#ffffff>紧凑程度:	</font>" + value));
					} else {
						LocationService locationService = new LocationService();
						List locations = locationService.queryAll(plan.id);
						if (locations != null) {
							String day = "	(" + plan.duration + "天," + locations.size() + "个地点)";
							label.setText(Html.fromHtml("<font color =#ffffff>紧凑程度:	</font>" + value + day));
						}
					}
					break;
				case 3:// 选择人均消费
					// The spending value is prefixed with ￥ and followed by " / 人".
					label.setText(Html.fromHtml("<font color =#ffffff>人均花费:	</font>￥" + value + " / 人"));
					break;
				case 4:// 选择是和谁一起旅游的
					label.setText(Html.fromHtml("<font color =#ffffff>和谁一起:	</font>" + value));
					break;

				default:
					break;
				}
				// Labels are added in call order, so the grid follows field order 1 to 4, and
				// skipped fields close up.
				gridLayout.addView(label);
			}
		}
	}

	private void addTagLabels(String tags) {
		if (tags != null && !tags.equals("null") && tags.length() > 0) {
			// Both "!" and "、" act as separators, so "a!b、c" yields the tags a, b and c.
			// String.split drops trailing empty strings, but a leading separator still gives an
			// empty first tag.
			tags = tags.replace("!", "、");
			String[] planLabels = tags.split("、");
			if (planLabels != null && planLabels.length > 0) {
				for (int i = 0; i < planLabels.length; i++) {
					TextView label = new TextView(context);
					label.setBackgroundResource(R.drawable.tag);
					label.setTextSize(10);
					label.setGravity(Gravity.CENTER);
					label.setText(planLabels[i]);
					label.setPadding(2, 2, 2, 2);
					label.setTextColor(getResources().getColor(R.color.common_white_60));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// Only gaps between chips get margin: the first chip has none, and each later
					// one gets 32 px on its left.
					if (i == 0) {
						params.setMargins(0, 0, 0, 0);
					} else {
						params.setMargins(32, 0, 0, 0);
					}
					label.setLayoutParams(params);
					labelLinear.addView(label);
				}
			}
			// This method only ever makes the row visible; when tags are absent, the row keeps
			// whatever visibility it had.
			labelLinear.setVisibility(View.VISIBLE);
		}

	}

	public void setPlanData(Plan plan) {
		// Clearing first makes repeated calls replace the labels instead of appending to them.
		gridLayout.removeAllViews();
		labelLinear.removeAllViews();
		this.plan = plan;
		if (plan != null) {
			addInfoLabel(1, plan.departure_date);
			addInfoLabel(2, plan.compact_degree);
			addInfoLabel(3, plan.capita_spending);
			addInfoLabel(4, plan.with_whom);
			addTagLabels(plan.plan_label);
		}
	}

	public void setBlurBitmap(Bitmap bitmap){
		Matrix matrix = new Matrix();
		try {
			// A -1 horizontal scale mirrors the image; createBitmap returns a new bitmap and does
			// not alter the argument. Any exception, including one from a null bitmap, is printed,
			// and blurView keeps its previous image.
			matrix.postScale(-1f, 1f);
			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			blurView.setImageBitmap(newBitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts the four info fields with the same null/"null" filter as addInfoLabel. Like
	 * addInfoLabel, it also excludes the default-setting text.
	 */
	private int getPlanItemSize() {
		int count = 0;
		if (plan != null) {
			String def = getResources().getString(R.string.journal_preview_default_setting);
			if (plan.departure_date != null && plan.departure_date.length() > 0 && !plan.departure_date.equals("null") && !plan.departure_date.equals(def)) {
				count++;
			}
			if (plan.capita_spending != null && plan.capita_spending.length() > 0 && !plan.capita_spending.equals("null") && !plan.capita_spending.equals(def)) {
				count++;
			}
			if (plan.compact_degree != null && plan.compact_degree.length() > 0 && !plan.compact_degree.equals("null") && !plan.compact_degree.equals(def)) {
				count++;
			}
			if (plan.with_whom != null && plan.with_whom.length() > 0 && !plan.with_whom.equals("null") && !plan.with_whom.equals(def)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns 1 when plan_label is non-empty and not "null", otherwise 0; individual tags are not
	 * counted.
	 */
	private int getPlanLabelSize() {
		int count = 0;
		if (plan != null) {
			if (plan.plan_label != null && plan.plan_label.length() > 0 && !plan.plan_label.equals("null")) {
				count++;
			}
		}
		return count;
	}

}
