/*
 * Lists everyone who liked a resource, identified by a URL passed as an intent extra, and opens a
 * user's profile on tap. onCreate resolves the URL, builds the views, then loads. loadLikes
 * fetches through LikeRequests and, on success, refills the likes list that LikesAdapter also
 * reads before notifying it. A tappable error tip appears when offline or when the request fails,
 * and tapping it retries the load.
 */
package com.jalrarex.chufaba.moudles.likes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.LikeRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class LikesAllActivity extends BaseActivity {

	/**
	 * The key is built from the class name and serves both as the intent extra and as the
	 * saved-state entry.
	 */
	public static final String EXTRA_RESOURCE_URL = LikesAllActivity.class.getName() + "_resource_url";
	// view
	private ListView listView;
	private TextView errorTip;
	// data
	private LikesAdapter adapter;
	// extra
	private String resourceUrl;
	// data
	public List<SimpleAvatarVO> likes = new ArrayList<SimpleAvatarVO>();
	// onClick
	private View.OnClickListener errorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.likes_list_net_error_tip:
				loadLikes();
				break;
			default:break;
			}
		}
	};
	// itemOnClick
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignores positions the list does not hold; otherwise the tapped user's id is passed
			// to ProfileActivity.
			if (position >= 0 && position < likes.size()) {
				SimpleAvatarVO user = likes.get(position);
				if (user != null) {
					Intent intent = new Intent(LikesAllActivity.this, ProfileActivity.class);
					intent.putExtra(ProfileActivity.EXTRA_UID, user.id);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceUrl = getIntent().getStringExtra(EXTRA_RESOURCE_URL);
		// The saved value is used only when the intent's extra is blank.
		if(StringUtils2.isBlank(resourceUrl) && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_RESOURCE_URL)){
			resourceUrl = savedInstanceState.getString(EXTRA_RESOURCE_URL);
		}
		setContentView(R.layout.likes_list_activity);
		setTitle(R.string.likes_all_page_title);
		initViews();
		// loadLikes uses errorTip and adapter, so initViews must run first.
		loadLikes();
	}

	private void initViews() {
		// view
		listView = (ListView) findViewById(R.id.likes_list_view);
		errorTip = (TextView) findViewById(R.id.likes_list_net_error_tip); 
		// onClick
		errorTip.setOnClickListener(errorClickListener);
		// data
		adapter = new LikesAdapter(this, likes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private void loadLikes(){
		// 无网络
		if(!NetworkUtils.isNetworkConnected()){
			// When offline, no request is made; the tip stays visible until tapped, which calls
			// loadLikes again.
			errorTip.setVisibility(View.VISIBLE);
			return;
		}
		errorTip.setVisibility(View.GONE);
		// Without a current user, an empty token is sent.
		String token = ChufabaApplication.getCurrentUser() != null ? ChufabaApplication.getCurrentUser().auth_token : "";
		LikeRequests.getLikes(this, resourceUrl, token, new ResultCallback() {
			@Override
			public void onSuccess(int statusCode, Object response) {
				// The untyped response is cast to the list type handleLikes expects.
				handleLikes(statusCode, (List<SimpleAvatarVO>)response);
			}
			@Override
			public void onFailure(int statusCode, Throwable e) {
				errorTip.setVisibility(View.VISIBLE);
			}

			public void handleLikes(int statusCode, List<SimpleAvatarVO> users){
				// A null or empty result leaves the current rows unchanged. Otherwise the list is
				// refilled in place instead of replaced, because the adapter holds this same list
				// object.
				if(users != null && users.size() > 0 && adapter != null){
					likes.clear();
					likes.addAll(users);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the URL lets onCreate recover it when the intent lacks it.
		outState.putString(EXTRA_RESOURCE_URL, resourceUrl);
	}

	@Override
	protected void onDestroy() {
		// Passes this activity to ApiBase.cancel before teardown; it is the same object given to
		// LikeRequests.getLikes.
		ApiBase.cancel(this);
		super.onDestroy();
	}
	
}
