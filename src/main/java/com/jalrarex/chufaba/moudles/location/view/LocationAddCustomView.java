/*
 * A list row for a user-created place that switches between a prompt to create the place or send
 * feedback and a row showing the place with a checkbox. bindPoi and bindCustomPoi fill the row
 * from a CustomPoi. The checkbox click adds or removes the place through LocationAddManager and
 * flips the shared checked flag, which the row click then hands to a CreatePoiListener. The plan
 * days that already hold the place are read from the application's plan cache and shown as labels
 * such as D1、D3. hideCheckLayout must come before binding for the missing-coordinate hint to stay
 * hidden.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.moudles.feedback.FeedbackActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationAddCustomView extends FrameLayout {

	/**
	 * Converts a CustomPoi into a Location, both for list lookups and for the add manager.
	 */
	private CustomPoiService customPoiService = new CustomPoiService();
	
	private Context context;
	private CustomPoi customPoi;
	private LinearLayout createLayout;
	private TextView createPoiText;
	private View feedbackView;
	private LinearLayout searchItemAddLayout;// 添加poi后的布局
	private TextView nameText;
	private ImageView categoryIcon;
	private TextView countryCityText;
	private ImageView checkboxView;
	private RelativeLayout checkLayout;
	private TextView noCoordinateText;
	private TextView addText;
	private CreatePoiListener createCallback;
	private String queryText;
	/**
	 * Tracks what the checkbox shows; the checkbox click flips it, and the row click passes it to
	 * onAddLocation.
	 */
	private boolean checked;
	private ImageView checkedIcon;

	public LocationAddCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public LocationAddCustomView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		// Inflated with attachToRoot, so the layout's views become children of this FrameLayout
		// and the findViewById calls below resolve on it.
		LayoutInflater.from(context).inflate(R.layout.location_list_add_activity_custom_layout, this, true);
		createLayout = (LinearLayout) findViewById(R.id.location_list_add_create_layout);
		createPoiText = (TextView) findViewById(R.id.location_list_add_create_poi_tv);
		createPoiText.setOnClickListener(clickListener);
		feedbackView = findViewById(R.id.location_post_feedback);
		feedbackView.setOnClickListener(clickListener);
		findViewById(R.id.location_post_feedback_1).setOnClickListener(clickListener);
		findViewById(R.id.alrady_create_location).setOnClickListener(clickListener);

		searchItemAddLayout = (LinearLayout) findViewById(R.id.location_search_item_add_layout);
		searchItemAddLayout.setOnClickListener(clickListener);
		nameText = (TextView) findViewById(R.id.location_search_item_name);
		categoryIcon = (ImageView) findViewById(R.id.location_search_item_category);
		countryCityText = (TextView) findViewById(R.id.location_search_item_country_city);
		checkLayout = (RelativeLayout) findViewById(R.id.location_search_item_check_layout);
		checkboxView = (ImageView) findViewById(R.id.location_search_item_checkbox_view);
		noCoordinateText = (TextView) findViewById(R.id.location_search_item_no_coordinate);
		addText = (TextView) findViewById(R.id.location_search_item_add);
		checkedIcon = (ImageView) findViewById(R.id.checked_icon);
	}

	/**
	 * The two layouts are alternatives; each show method hides the other.
	 */
	public void showCreatePoiLayout() {
		searchItemAddLayout.setVisibility(View.GONE);
		createLayout.setVisibility(View.VISIBLE);
	}

	public void showSearchItemLayout() {
		searchItemAddLayout.setVisibility(View.VISIBLE);
		createLayout.setVisibility(View.GONE);
	}


	/**
	 * Unlike bindCustomPoi, the checked state comes from membership in locations and the visible
	 * layout is left as it is. The day label is set only when item is non-null, while the check
	 * state is set in every case, unchecked for a null item.
	 */
	public void bindPoi(CustomPoi item, List<Location> locations){
		this.customPoi = item;

		if(customPoi!=null){
			bindName();
			bindCategory();
			bindDestination();
			bindCoordinateHint();
			bindCheckClick();
			addText.setText(formatDayLabels(findDayIndexes(customPoiService.toLocation(item))));
		}

		if(isInList(locations,item)){
			setChecked();
		}else{
			setUnchecked();
		}
	}

	/**
	 * Read by bindCoordinateHint at bind time, so calling this after binding leaves an already
	 * shown hint visible until the next bind.
	 */
	private boolean checkHidden = false;
	public void hideCheckLayout(){
		checkLayout.setVisibility(View.GONE);
		checkHidden = true;
	}

	/**
	 * Toggles only the separate checked icon and leaves the checked flag alone.
	 */
	public void setCheckStateForCreatingPcMode(boolean checked) {
		checkedIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Marks the row checked whenever item is non-null, and shows the row layout even for a null
	 * item.
	 */
	public void bindCustomPoi(CustomPoi item) {
		this.customPoi = item;

		if(customPoi!=null){
			bindName();
			bindCategory();
			bindDestination();
			bindCoordinateHint();
			bindCheckClick();

			setChecked();
		}
		showSearchItemLayout();
	}

	private void bindName() {
		// A blank name clears the text but leaves the visibility as it was.
		if (!StringUtils2.isBlank(customPoi.name)) {
			nameText.setText(String.valueOf(customPoi.name));
			nameText.setVisibility(View.VISIBLE);
		} else {
			nameText.setText("");
		}
	}
	
	private void bindCoordinateHint(){
		if(checkHidden){
			noCoordinateText.setVisibility(View.GONE);
		}else{
			// The hint shows only when both coordinates are exactly 0.0, which is taken to mean no
			// coordinates were set.
			if(customPoi!=null&&customPoi.latitude==0.0&&customPoi.longitude==0.0){
				noCoordinateText.setVisibility(View.VISIBLE);
			}else{
				noCoordinateText.setVisibility(View.GONE);
			}
		}
	}

	private void bindDestination() {
		if (customPoi!=null&&!StringUtils2.isBlank(customPoi.destination)) {
			countryCityText.setText(customPoi.destination);
		} else {
			countryCityText.setText("");
		}
	}

	private void bindCategory() {
		CommonUtils.setCategoryBigIcon(categoryIcon, customPoi.category);
	}

	/**
	 * The listener is replaced on every bind and reads customPoi at click time, so it acts on the
	 * most recently bound place.
	 */
	private void bindCheckClick() {
		checkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView checkboxView = (ImageView) v.findViewById(R.id.location_search_item_checkbox_view);
				if (!checked && customPoi != null) {
					// Checking passes true and unchecking passes false to changeLocation, each
					// with -1; the image and flag change only when customPoi is set.
					LocationAddManager.getInstance().changeLocation(customPoiService.toLocation(customPoi), -1, true);
					checkboxView.setImageResource(R.drawable.location_add_checked);
					checked = true;
				} else if (checked && customPoi != null) {
					LocationAddManager.getInstance().changeLocation(customPoiService.toLocation(customPoi), -1, false);
					checkboxView.setImageResource(R.drawable.location_add_unchecked);
					checked = false;
				}
			}
		});
	}

	public void hideCheckbox(){
		checkboxView.setVisibility(View.GONE);
	}

	public void setChecked() {
		checkboxView.setImageResource(R.drawable.location_add_checked);
		checked = true;
	}

	public void setUnchecked() {
		checkboxView.setImageResource(R.drawable.location_add_unchecked);
		checked = false;
	}

	public void setCreateCustomPoiCallback(CreatePoiListener createCustomPoi) {
		this.createCallback = createCustomPoi;
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Both feedback views open the feedback screen with the last query given to
			// setQueryText, which may be null.
			case R.id.location_post_feedback:
			case R.id.location_post_feedback_1:
				Intent feedbackIntent = new Intent(getContext(), FeedbackActivity.class);
				feedbackIntent.putExtra("queryText", queryText);
				getContext().startActivity(feedbackIntent);
				break;
			case R.id.location_list_add_create_poi_tv:
				if (createCallback != null) {
					createCallback.onCreatePoi();
				}
				if (customPoi != null) {
					Log.w("mCustomPoi >", customPoi.uuid + " " + customPoi.name);
				}
				break;
			// Tapping the row hands the place and the current check state to the listener; nothing
			// happens unless both the listener and customPoi are set.
			case R.id.location_search_item_add_layout:
				if (customPoi != null) {
					Log.w("mCustomPoi >", customPoi.uuid + " " + customPoi.name);
				}
				if (createCallback != null && customPoi != null) {
					createCallback.onAddLocation(customPoiService.toLocation(customPoi), checked);
				}
				break;
			}
		}
	};

	public void setQueryText(String keyword) {
		queryText = keyword;
	}

	/**
	 * Scans the plan cache day by day: entry i is day i+1, so a place in entries 0 and 2 gives [1,
	 * 3]. A missing map or a null location yields an empty list. Matching uses List.contains, so
	 * Location equality decides.
	 */
	private List<Integer> findDayIndexes(Location location) {
		List<Integer> result = new ArrayList<Integer>();
		if (location == null) {
			return result;
		}
		if (ChufabaApplication.mPlanCache.getLocationMap() != null) {
			for (int i = 0; i < ChufabaApplication.mPlanCache.getLocationMap().size(); i++) {
				List<IPlanDetailItem> list = ChufabaApplication.mPlanCache.getLocationMap().get(i);
				if (list.contains(location)) {
					result.add(i + 1);
				}
			}
		}
		return result;
	}

	/**
	 * Membership is checked with contains on a freshly converted Location, so it depends on
	 * Location's equality rather than identity.
	 */
	private boolean isInList(List<Location> locations, CustomPoi item) {
		return locations != null && locations.size() > 0 && item != null && locations.contains(customPoiService.toLocation(item));
	}

	/**
	 * Sorts in place and joins the days as D labels separated by 、 with the 已添加 suffix, so [3, 1]
	 * gives D1、D3已添加, and an empty list gives an empty string. Indexes from findDayIndexes are
	 * already distinct, so the equal-neighbour branch is not reached for them.
	 */
	private String formatDayLabels(List<Integer> dayIndexes) {
		StringBuilder sb = new StringBuilder();

		if (dayIndexes != null && dayIndexes.size() > 0) {
			Collections.sort(dayIndexes);
			sb.append("D" + String.valueOf(dayIndexes.get(0)));
		}
		for (int i = 1; i < dayIndexes.size(); i++) {
			if (dayIndexes.get(i) == dayIndexes.get(i - 1)) {
				i++;
			} else {
				sb.append("、D" + String.valueOf(dayIndexes.get(i)));
			}
		}

		if (dayIndexes != null && dayIndexes.size() > 0) {
			sb.append("已添加");
		}

		return sb.toString();
	}

	/**
	 * Implemented by the host screen: onCreatePoi is called from the create prompt, and
	 * onAddLocation from taps on a bound row, with the current check state.
	 */
	public static interface CreatePoiListener {
		void onCreatePoi();

		void onAddLocation(Location location, boolean bIsLocated);
	}

}
