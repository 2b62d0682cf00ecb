/*
 * Shows a paged list of recent albums from CollectionApi and opens the tapped album's url in
 * FindEventActivity. reload fetches from offset 0 and replaces the list, while scrolling to the
 * end calls loadMoreAlbums with the current size as offset and appends the results. The shared
 * loading and noMoreData flags stop the scroll listener from starting a load while one runs, and
 * stop paging once an empty page arrives. A tappable error tip retries a failed first load.
 */
package com.jalrarex.chufaba.moudles.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.CollectionApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.AlbumVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.FindEventActivity;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumListActivity extends BaseActivity {

	private ListView listView;
	private TextView netErrorTip;
	private TextView emptyView;
	private View footerView;
	private ProgressBar loadingBar;
	/**
	 * Shared with the adapter by reference, so changes here followed by notifyDataSetChanged
	 * update the list.
	 */
	public List<AlbumVO> albums = new ArrayList<AlbumVO>();
	private AlbumAdapter adapter;
	private boolean loading;
	private boolean noMoreData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list_activity);
		setTitle(R.string.album_last_title);
		initViews();
		reload();
		bindListeners();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.album_list_view);
		netErrorTip = (TextView) findViewById(R.id.album_list_net_error_tip);
		emptyView = (TextView) findViewById(R.id.album_list_empty_view);

		footerView = LayoutInflater.from(this).inflate(R.layout.view_footer, null);
		loadingBar = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
		// The footer is added before setAdapter and as non-selectable, so it does not take item
		// clicks.
		listView.addFooterView(footerView, null, false);

		adapter = new AlbumAdapter(this, albums);
		listView.setAdapter(adapter);
	}

	private void reload() {
		loadAlbums();
	}

	private void bindListeners() {
		netErrorTip.setOnClickListener(retryClickListener);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
	}

	private void loadAlbums() {
		if (NetworkUtils.isNetworkConnected()) {
			loading = true;
			showLoadingBar();
			// The offset is always 0, since a successful load replaces the whole list.
			CollectionApi.getLastCollections(this, 0, new ResultCallback() {
				@Override
				public void onSuccess(int requestCode, Object response) {
					handleSuccess(requestCode, (List<AlbumVO>) response);
				}

				@Override
				public void onFailure(int requestCode, Throwable error) {
					// Only a failed first page shows the error tip; a failed later page just hides
					// the footer bar.
					loading = false;
					// 显示网络错误提示，点击可重试
					netErrorTip.setVisibility(View.VISIBLE);
					hideLoadingBar();
				}

				public void handleSuccess(int requestCode, List<AlbumVO> albumVOList) {
					loading = false;
					netErrorTip.setVisibility(View.GONE);
					hideLoadingBar();
					if (albumVOList != null && albumVOList.size() > 0) {
						// The list is replaced rather than appended to, so a retry never
						// duplicates rows.
						albums.clear();
						albums.addAll(albumVOList);
						adapter.notifyDataSetChanged();
						emptyView.setVisibility(View.GONE);
					} else {
						// An empty first page sets noMoreData, which stops later scroll-triggered
						// loads.
						noMoreData = true;
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
		}
	}

	private void loadMoreAlbums() {
		if (NetworkUtils.isNetworkConnected()) {
			loading = true;
			updateFooter();
			// The offset is the number of albums already held; for example, with 20 loaded the
			// next request starts at 20.
			CollectionApi.getLastCollections(this, albums.size(), new ResultCallback() {
				@Override
				public void onSuccess(int requestCode, Object response) {
					handleSuccess(requestCode, (List<AlbumVO>) response);
				}

				@Override
				public void onFailure(int requestCode, Throwable error) {
					loading = false;
					// Clearing loading on failure lets the next scroll to the end try again.
					updateFooter();
				}

				public void handleSuccess(int requestCode, List<AlbumVO> albumVOList) {
					loading = false;
					updateFooter();
					if (albumVOList != null && albumVOList.size() > 0) {
						albums.addAll(albumVOList);
						adapter.notifyDataSetChanged();
					} else {
						// An empty or null page ends paging, since nothing in this activity resets
						// noMoreData.
						noMoreData = true;
					}
				}
			});
		} else {
			ToastUtils.showMessage(getString(R.string.error_network_is_unavaible));
		}
	}

	private void updateFooter() {
		if (loading) {
			loadingBar.setVisibility(View.VISIBLE);
		} else {
			loadingBar.setVisibility(View.GONE);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires when the last row is visible (totalItemCount includes the footer), no load is
			// running, the album count is a multiple of 10 and paging has not ended. For example,
			// 20 albums pass and 23 do not, so a short page also stops paging.
			if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && albums.size() % 10 == 0 && !noMoreData) {
				loadMoreAlbums();
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is checked against albums so that the footer's position, which equals
			// albums.size(), is ignored.
			if (position >= 0 && position < albums.size()) {
				Intent intent = new Intent(AlbumListActivity.this, FindEventActivity.class);
				intent.putExtra(FindEventActivity.EXTRA_URL, albums.get(position).url);
				intent.putExtra(FindEventActivity.EXTRA_SHOW_LAST, false);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the error tip uses this listener, and a retry reruns the full first-page load.
			switch (view.getId()) {
				case R.id.album_list_net_error_tip:
					reload();
					break;
			}
		}
	};

}
