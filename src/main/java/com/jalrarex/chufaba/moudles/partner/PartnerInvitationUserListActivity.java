/*
 * Lists the current user's friends and lets them be invited to a plan, with a search mode in the
 * action bar that switches the same UserListAdapter to searching all users. The adapter reports
 * its load state through onStateChanged, and setListState turns that state into the spinner, an
 * error or empty tip, or the list. Tapping a user goes through onFollowRequested, which asks for
 * confirmation before calling adapter.sendInvitation; the result comes back through onInvited or
 * onInviteFailed. Search mode is decided by whether the action bar's custom view is the search
 * view, and toggleSearch, the options menu and back handling all rely on that one check.
 */
package com.jalrarex.chufaba.moudles.partner;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.TitleSearchView;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;

public class PartnerInvitationUserListActivity extends BaseActivity {

    /**
     * This is the same string as PartnerInvitationActivity.EXTRA_PLAN_ID, so the extra that
     * activity puts on its intent is read here.
     */
    public static final String EXTRA_PLAN_ID = PartnerInvitationActivity.class.getName() + "_plan_id";

    private int planId;

    private TextView errorTip;
    private ProgressBar progressBar;
    private View headerView;
    private TitleSearchView searchView;
    private ListView listView;
    UserListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("从出发吧添加");
        setContentView(R.layout.partner_invitation_user_list_activity);
        initViews();
    }

    @Override
    protected void pullExtras(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing.
            planId = savedInstanceState.getInt(EXTRA_PLAN_ID);
        } else {
            planId = getIntent().getIntExtra(EXTRA_PLAN_ID, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_PLAN_ID, planId);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        errorTip = (TextView) findViewById(R.id.loading_error_tip);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        listView = (ListView) findViewById(R.id.base_recycler_view);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                // Any change in scroll state hides the search keyboard. searchView stays null
                // until search mode is first entered.
                if (searchView != null) {
                    searchView.hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts when the visible rows reach the adapter's count and that count is
                // a multiple of 10. For example, 20 rows requests another page, while 23 rows
                // means the last page came back short, so no more pages are requested.
                if (adapter != null && firstVisibleItem + visibleItemCount == adapter.getCount()) {
                    if (adapter.getCount() % 10 != 0) {
                        return;
                    }
                    adapter.loadMore();
                }
            }
        });
        adapter = new UserListAdapter(this, new UserListAdapter.AdapterListener() {
            @Override
            public void onStateChanged(int state) {
                setListState(state);
            }

            @Override
            public boolean onFollowRequested(UserVO user) {
                // false is returned only for a null user. Every other case returns true, even when
                // no dialog is shown.
                if (user == null) return false;
                // subscribed == 1 and already invited shows a toast. subscribed == 1 and not yet
                // invited asks to invite again. subscribed == 2 does nothing. Any other value asks
                // for a first invitation. showWithArgument hands the user to the confirm listener,
                // which casts it back.
                if (user.subscribed == 1) {
                    if (user.hasAlreadySendInvitation) {
                        ToastUtils.showMessage("已发送邀请");
                    } else {
                        CommonDialog2 dialog2 = new CommonDialog2(PartnerInvitationUserListActivity.this);
                        dialog2.setShowTitle(false)
                                .setMessage("再次邀请 " + user.name + " ？")
                                .setCancelText("取消")
                                .setConfirmText("邀请")
                                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(Object object) {
                                        adapter.sendInvitation((UserVO) object);
                                    }
                                })
                                .showWithArgument(user);
                    }
                } else if(user.subscribed != 2) {
                    CommonDialog2 dialog2 = new CommonDialog2(PartnerInvitationUserListActivity.this);
                    dialog2.setShowTitle(false)
                            .setMessage("邀请 " + user.name + " 加入本次同行？")
                            .setCancelText("取消")
                            .setConfirmText("邀请")
                            .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                                @Override
                                public void onClick(Object object) {
                                    adapter.sendInvitation((UserVO) object);
                                }
                            })
                            .showWithArgument(user);
                }
                return true;
            }

            @Override
            public void onInvited(UserVO user) {
                ToastUtils.showMessage("邀请已发送！");
            }

            @Override
            public void onInviteFailed(UserVO user) {
                ToastUtils.showMessage("网络异常，请稍后再试");
            }
        }, UserListAdapter.MODE_FOLLOWING, planId);
        // This header labels the friends list with its image hidden. toggleSearch removes it in
        // search mode and adds it back afterwards.
        headerView = View.inflate(this, R.layout.event_list_item_header, null);
        headerView.findViewById(R.id.image).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(R.id.text)).setText("我的好友");
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        adapter.retry();
    }

    private void setListState(int state) {
        // The retry listener is cleared first, so only state 1 leaves a click handler on the tip.
        errorTip.setOnClickListener(null);
        // State 0 means loading, 1 an error with tap to refresh, and 2 empty. States 3 to 5 hide
        // the tip and spinner but leave the list's visibility unchanged. Any other value, such as
        // Integer.MAX_VALUE from toggleSearch, shows the list.
        switch (state) {
            case 0:
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                break;
            case 1:
                errorTip.setVisibility(View.VISIBLE);
                errorTip.setText("出错了，点击重试");
                errorTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adapter.refresh();
                    }
                });
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;
            case 2:
                errorTip.setVisibility(View.VISIBLE);
                // When getMode() returns 2, the empty text reads as no matching user. Otherwise it
                // says there are no friends and suggests searching all users.
                if (adapter.getMode() == 2) {
                    errorTip.setText("暂无此用户");
                } else {
                    errorTip.setText("暂无好友，你可以尝试直接搜索所有用户");
                }
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                break;
            case 3:
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case 4:
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case 5:
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is emptied while the search view is shown. invalidateOptionsMenu in
        // toggleSearch makes this method run again after each switch.
        if (isSearchMode()) {
            menu.clear();
        } else {
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_search) {
            toggleSearch();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void toggleSearch() {
        if (isSearchMode()) {
            // Leave search mode.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Leaving search puts mTitleView back at wrap-content width.
            getSupportActionBar().setCustomView(mTitleView, layoutParams);
            adapter.setMode(UserListAdapter.MODE_FOLLOWING);
            // The header is added back only when it has no parent, so it never appears twice.
            if (headerView.getParent() == null) {
                listView.addHeaderView(headerView);
            }
            // Integer.MAX_VALUE falls through to the default state, which makes the list visible
            // again.
            setListState(Integer.MAX_VALUE);
        } else {
            // Enter search mode.
            if (searchView == null) {
                searchView = new TitleSearchView(this);
                searchView.setHintColor(DisplayUtil.getCachedColor(getResources(), R.color.common_gray));
                searchView.setHintText("搜索全部用户");
                searchView.setSearchCallBack(new TitleSearchView.SearchCallback() {
                    @Override
                    public void searchSubmit(String key) {
                        adapter.searchSubmit(key);
                    }

                    @Override
                    public void searchValueChanged(String keyword) {
                        adapter.searchValueChanged(keyword);
                    }

                    @Override
                    public void searchValueClear() {
                        adapter.searchValueClear();
                    }
                });
            }
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getSupportActionBar().setCustomView(searchView, layoutParams);
            searchView.getFocus();
            adapter.setMode(UserListAdapter.MODE_SEARCH);
            listView.removeHeaderView(headerView);
        }
        // Refresh the action items.
        invalidateOptionsMenu();
    }

    private boolean isSearchMode() {
        // toggleSearch is the only place that swaps the custom view, so this comparison tracks the
        // current mode.
        return getSupportActionBar().getCustomView() == searchView;
    }

    @Override
    public void onBackPressed() {
        if (isSearchMode()) {
            // While searching, the first Back clears the query text, the next one leaves search
            // mode, and a later one closes the screen.
            if (!TextUtils.isEmpty(searchView.getQueryText())) {
                searchView.clearText();
            } else {
                toggleSearch();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        adapter.detach();
        super.onDestroy();
    }
}
