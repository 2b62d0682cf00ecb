/*
 * Hosts the daily comments list fragment under a fixed title, adding it to the container only on a
 * fresh start.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.fragment.DailyPoiCommentsListFragment;

public class DailyPoiCommentsListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("往期印象");
		setContentView(R.layout.daily_poi_comments_list_activity);

		// After recreation the fragment manager restores the tagged fragment itself, so adding
		// another would duplicate it.
		if (savedInstanceState == null)
		getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.container, new DailyPoiCommentsListFragment(), DailyPoiCommentsListActivity.class.getName() + "_daily_list_frag")
			.commit();
		}
}
