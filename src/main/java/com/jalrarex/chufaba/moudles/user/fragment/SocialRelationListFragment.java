/*
 * Lists users page by page, each row showing avatar, name, gender and a follow button. Creation
 * reads uid, mode and total count from the arguments and registers a FRIEND_LIST_CHANGED handler.
 * Building the view adds a footer spinner and starts the first load; scrolling to the last row
 * loads more. Follow and unfollow calls only dispatch FRIEND_LIST_CHANGED on success.
 * onFollowChanged, reached through that event from this or any other dispatcher, then updates the
 * rows, totalCount and followingCount. The shared users list and the loading flag tie the load
 * callbacks, the scroll listener and the event handler together.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows one page-loaded list of users for userId: the users it follows when mode > 0, otherwise
 * its followers. Each request uses the count of rows the server still lists as the offset, so rows
 * must only ever be appended by loads or prepended by onFollowChanged, never reordered.
 */
public class SocialRelationListFragment extends BaseFragment {

    /**
     * Backs the adapter directly; adapter positions are indexes into this list, and its size feeds
     * the paging offset.
     */
    private final ArrayList<UserVO> users = new ArrayList<>();
    /**
     * Set once in initViews after the footer is added, so with no header it is 1; onScroll
     * subtracts it from the row count.
     */
    private int headerFooterCount;
    private int userId;
    private int mode;
    /**
     * Set when a request starts and cleared by both the success and the failure callback, so at
     * most one page request is in flight.
     */
    private boolean loading = false;
    /**
     * Starts as the server total from the arguments and paging stops once serverListedCount
     * reaches it; onFollowChanged moves it up or down by one, but only on the signed-in user's own
     * following list.
     */
    private int totalCount = 0;
    private boolean isSelf = false;
    /**
     * Net count of follows minus unfollows seen since creation, starting at 0 and changed only on
     * the signed-in user's own following list.
     */
    private final AtomicInteger followingCount = new AtomicInteger();
    /**
     * Both empty texts are replaced in onCreate when the list belongs to someone other than the
     * signed-in user.
     */
    private String emptyFollowingText = "暂无关注";
    private String emptyFollowerText = "暂无粉丝";

    private ProgressBar loadingMoreBar;
    private ListView listView;
    private FrameLayout progressView;
    private TextView emptyTipView;
    private CountListener countListener;
    private CommonDialog2 unfollowDialog;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int size = users.size();
            // A nonzero first visible row means the list has scrolled, so a list that fits on
            // screen with its first row at the top does not page from here.
            if (firstVisibleItem != 0 && totalItemCount > 0) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Paging needs the last row visible, every loaded user bound (rows minus
                    // footer equals users.size()), and fewer users still on the server's list than
                    // the server total. Example:
                    // 20 users plus the footer gives 21 rows; with totalCount 45 this loads from
                    // offset 20.
                    if (totalItemCount - headerFooterCount == size && serverListedCount() < totalCount) {
                        loadUsers(false);
                    }
                }
            }

        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Header rows are subtracted to reach the users index; the footer was added as not
            // selectable, so it does not reach this listener.
            int i = position - listView.getHeaderViewsCount();
            if (i >= 0 && i < users.size()) {
                UserVO user = users.get(i);
                if (user != null) {
                    openProfile(user.id);
                }
            }
        }
    };

    /**
     * Reads users with no copy, so every change to users must be followed by notifyDataSetChanged;
     * the item id is just the position.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return users.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.user_list_item_layout, null, false);
                holder = new ViewHolder();
                holder.avatar = (BaseSimpleDraweeView) view.findViewById(R.id.following_item_avatar);
                // Caps the avatar at 40 dp in both directions.
                holder.avatar.setMaxHeight(DisplayUtil.dpToPx(40.0F));
                holder.avatar.setMaxWidth(DisplayUtil.dpToPx(40.0F));
                holder.vipTag = (ImageView) view.findViewById(R.id.user_list_item_vip_tag);
                holder.genderIcon = (ImageView) view.findViewById(R.id.following_item_gender);
                holder.nameText = (TextView) view.findViewById(R.id.following_item_name);
                holder.descText = (TextView) view.findViewById(R.id.following_item_user_desc);
                holder.followLayout = view.findViewById(R.id.following_item_follow_layout);
                holder.followIcon = (ImageView) view.findViewById(R.id.following_item_follow_image);
                holder.followText = (TextView) view.findViewById(R.id.following_item_follow_text);
                holder.followLayout.setOnClickListener(clickListener);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The position is stored on the button on every bind, not just at inflation, because
            // recycled rows show different users; clickListener reads it back to find the user.
            holder.followLayout.setTag(i);
            UserVO user = users.get(i);
            ImageUtils.displayAvatar(user.avatar, holder.avatar);

            holder.vipTag.setVisibility(user.vip ? View.VISIBLE : View.GONE);

            holder.genderIcon.setVisibility(View.VISIBLE);
            // Gender 2 shows the female icon and 1 the male icon; any other value hides the icon.
            if (user.gender == 2) {
                holder.genderIcon.setImageResource(R.drawable.female);
            } else if (user.gender == 1) {
                holder.genderIcon.setImageResource(R.drawable.male);
            } else {
                holder.genderIcon.setVisibility(View.GONE);
            }

            if (user.name != null) {
                holder.nameText.setText(user.name);
            } else {
                holder.nameText.setText("");
            }

            // Shows the user's journal count and poi_comments count joined into one line.
            holder.descText.setText(user.journals + "篇行程" + "，" + user.poi_comments + "个印象");

            // The signed-in user's own row gets no follow button.
            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == user.id) {
                holder.followLayout.setVisibility(View.GONE);
            } else {
                holder.followLayout.setVisibility(View.VISIBLE);
                if (user.followed) {
                    // 已关注
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                    holder.followText.setTextColor(getActivity().getResources().getColor(R.color.common_white));
                    holder.followText.setText("已关注");
                    holder.followIcon.setImageResource(R.drawable.followed);
                } else {
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    holder.followText.setTextColor(getActivity().getResources().getColor(R.color.common_green));
                    holder.followText.setText("关注");
                    holder.followIcon.setImageResource(R.drawable.follow);
                }
            }

            return view;
        }
    };

    /**
     * Shared by the empty tip and every row's follow button, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.common_list_view_empty_tip:
                    // Tapping the empty or error text retries the first load; loadUsers(true) goes
                    // ahead only while users is empty.
                    loadUsers(true);
                    break;
                case R.id.following_item_follow_layout:
                    int idx = (int) v.getTag();
                    UserVO user = users.get(idx);
                    if (user.followed) {
                        unfollow(user);
                    } else {
                        follow(user);
                    }
                    break;
            }
        }
    };

    /**
     * Resumes the follow that needed a login: follow passes the user to the login dialog, and
     * success hands it back here.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void success(Object o) {
            follow((UserVO) o);
        }

        @Override
        public void start(Object o) {

        }

        @Override
        public void cancel(Object o) {

        }
    };

    /**
     * Receives FRIEND_LIST_CHANGED whether this fragment or some other part of the program
     * dispatched it, with the changed UserVO as the first argument.
     */
    private EventHandler mainEventHandler = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {
        @Override
        public void handle(Object... args) {
            onFollowChanged((UserVO) args[0]);
        }
    };

    /**
     * Packs uid, mode and the server total under the keys that onCreate reads back.
     */
    public static SocialRelationListFragment newInstance(int uid, int totalCount, int mode) {
        SocialRelationListFragment fragment = new SocialRelationListFragment();
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putInt("mode", mode);
        args.putInt("item_count", totalCount);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing uid becomes -1, and loadUsers(true) then returns early because userId is
            // below 1.
            this.userId = arguments.getInt("uid", -1);
            this.mode = arguments.getInt("mode");
            this.totalCount = arguments.getInt("item_count", 0);
            // Worked out once at creation, so signing in or out later does not change which texts,
            // counts and offsets apply.
            isSelf = ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == userId;
        }

        if (!isSelf) {
            emptyFollowingText = "此用户还没有关注过任何人";
            emptyFollowerText = "此用户暂无粉丝";
        }

        // Registered here and removed in onDestroy, so follow changes keep arriving while the
        // fragment exists, even between view rebuilds.
        MainContext.mainEventController.addHandler(mainEventHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list_view_layout, container, false);
        initViews(view);
        // Runs on every view build, but loadUsers(true) returns when users already holds rows, so
        // a rebuilt view reuses loaded users without refetching.
        loadUsers(true);
        return view;
    }

    private void initViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.scroll);

        //设置加载更多的footerView
        View footerLayout = View.inflate(getActivity(), R.layout.view_footer, null);
        loadingMoreBar = (ProgressBar) footerLayout.findViewById(R.id.loading_more_view);
        loadingMoreBar.setVisibility(View.VISIBLE);

        View emptyView = footerLayout.findViewById(R.id.view_footer_foot);
        emptyView.setVisibility(View.GONE);
        // Added as not selectable, and before headerFooterCount is read so that the footer is
        // counted.
        listView.addFooterView(footerLayout, null, false);

        headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
        listView.setOnScrollListener(scrollListener);

        emptyTipView = (TextView) rootView.findViewById(R.id.common_list_view_empty_tip);
        emptyTipView.setOnClickListener(clickListener);

        progressView = (FrameLayout) rootView.findViewById(R.id.common_list_view_progress);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Until the first page arrives, the progress view acts as the list's empty view.
        updateEmptyView(1);
    }

    /**
     * The argument shadows the field: above zero means loading, zero means no results and below
     * zero means a network error. this.mode still picks the following or followers text.
     */
    private void updateEmptyView(int mode) {
        // Both views are hidden first; setEmptyView then shows only the chosen one while the
        // adapter is empty.
        progressView.setVisibility(View.GONE);
        emptyTipView.setVisibility(View.GONE);
        if (mode > 0) {
            listView.setEmptyView(progressView);
        } else if (mode == 0) {
            if (this.mode > 0) {
                emptyTipView.setText(emptyFollowingText);
            } else {
                emptyTipView.setText(emptyFollowerText);
            }
            listView.setEmptyView(emptyTipView);
        } else {
            emptyTipView.setText("网络出错");
            listView.setEmptyView(emptyTipView);
        }
    }

    private void loadUsers(final boolean changeEmptyView) {
        if (loading) {
            return;
        }
        if (changeEmptyView) {
            // The first load needs a valid userId and an empty list; otherwise it is a no-op.
            if (userId < 1 || users.size() > 0) {
                return;
            }
        } else {
            // A load-more request shows the footer spinner, which both callbacks hide again.
            loadingMoreBar.setVisibility(View.VISIBLE);
        }
        loading = true;
        if (changeEmptyView) {
            updateEmptyView(1);
        }
        String authToken = null;
        if (ChufabaApplication.getCurrentUser() != null) {
            authToken = ChufabaApplication.getCurrentUser().auth_token;
        }
        // Mode above zero fetches the following list offset by serverListedCount. The followers
        // branch below passes users.size(), which serverListedCount also returns when mode is not
        // above zero.
        if (mode > 0) {
            // 关注列表
            UserApi.getFollowing(getActivity(), userId, serverListedCount(), authToken, new TaggedResultCallback<List<UserVO>, Boolean>(changeEmptyView) {

                @Override
                public void onTaggedFailure(Boolean tag, int statusCode, Throwable throwable) {
                    onLoadFailed(tag);
                }

                @Override
                public void onTaggedSuccess(Boolean tag, int statusCode, List<UserVO> resultMap) {
                    onUsersLoaded(resultMap, tag);
                }
            });
        } else {
            // 粉丝列表
            UserApi.getFollowers(getActivity(), userId, users.size(), authToken, new TaggedResultCallback<List<UserVO>, Boolean>(changeEmptyView) {
                @Override
                public void onTaggedFailure(Boolean tag, int statusCode, Throwable throwable) {
                    onLoadFailed(tag);
                }

                @Override
                public void onTaggedSuccess(Boolean tag, int statusCode, List<UserVO> resultMap) {
                    onUsersLoaded(resultMap, tag);
                }
            });
        }
    }

    /**
     * Results are appended, never reordered, to keep the offset rule. On a later page an empty
     * result shows an end-of-list toast; on the first load an empty list switches to the
     * no-results text.
     */
    private void onUsersLoaded(List<UserVO> results, boolean changeEmptyView) {
        loading = false;
        loadingMoreBar.setVisibility(View.GONE);
        if (results != null && results.size() > 0) {
            users.addAll(results);
            adapter.notifyDataSetChanged();
        } else if (!changeEmptyView) {
            ToastUtils.showMessage("到底了");
        }
        // Only the first load changes the empty view; a later page leaves it alone.
        if (changeEmptyView && users.size() == 0) {
            updateEmptyView(0);
        }
    }

    /**
     * On the first load, a failure clears users and shows the error text, which retries when
     * tapped. On a later page, a failure keeps the loaded rows and only shows a toast.
     */
    private void onLoadFailed(boolean changeEmptyView) {
        loading = false;
        loadingMoreBar.setVisibility(View.GONE);
        if (changeEmptyView) {
            users.clear();
            updateEmptyView(-1);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showMessage("网络错误");
        }
    }

    /**
     * Rows the server still lists: on the signed-in user's own following list, users unfollowed
     * here stay shown but are gone from the server's list, so they are not counted.
     */
    private int serverListedCount() {
        // Example: 20 rows on the own following list with 3 of them unfollowed here gives 17, the
        // offset for the next page.
        int count = users.size();
        if (isSelf && mode > 0) {
            for (UserVO user : users) {
                if (!user.followed) {
                    count--;
                }
            }
        }
        return count;
    }

    private void openProfile(int uid) {
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_UID, uid);
        startActivity(intent);
    }

    /**
     * With no signed-in user, a login dialog opens carrying the user and loginCallback retries
     * afterwards. Success only marks the user followed and dispatches the event; rows are redrawn
     * in onFollowChanged.
     */
    private void follow(final UserVO user) {
        if (ChufabaApplication.getCurrentUser() == null) {
            LoginDialog.createWithCallback(getActivity(), user, loginCallback);
        } else {
            UserApi.followUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<String, UserVO>(user) {
                @Override
                public void onTaggedFailure(UserVO tag, int statusCode, Throwable throwable) {
                    ToastUtils.showMessage("出错了");
                }

                @Override
                public void onTaggedSuccess(UserVO tag, int statusCode, String resultMap) {
                    tag.followed = true;
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                }

            });
        }
    }

    /**
     * Returns the index of the first user with a matching id, or -1 when none is listed.
     */
    private int indexOfUser(int uid) {
        for (int i = 0; i < users.size(); i++) {
            UserVO user = users.get(i);
            if (user != null && user.id == uid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example on the own following list: totalCount 45 and an unfollow give 44, followingCount
     * drops by one, and countListener receives 44.
     */
    private void onFollowChanged(UserVO user) {
        if (isSelf && mode > 0) {
            if (user.followed) {
                totalCount++;
                followingCount.incrementAndGet();
            } else {
                totalCount--;
                followingCount.decrementAndGet();
            }

            if (countListener != null) {
                countListener.onCountChanged(totalCount);
            }
        }

        int index = indexOfUser(user.id);
        if (index < 0) {
            // A user not yet listed is added only on the own following list and only when now
            // followed; other lists ignore it.
            if (isSelf && mode > 0) {
                // 关注列表里加上
                if (user.followed) {
                    // Prepended rows are followed, so serverListedCount counts them, matching the
                    // one extra user on the server's list.
                    users.add(0, user);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            UserVO listedUser = users.get(index);
            // The event's object may not be the one held in users, so the listed entry's flag is
            // copied for later binds.
            listedUser.followed = user.followed;

            // Turns the users index into a child index among the rows on screen. Example: index 12
            // with first visible position 10 and no header gives child 2; an off-screen row yields
            // null and picks up the new flag at its next bind.
            index = index - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
            View view = listView.getChildAt(index);

            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (user.followed) {
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                    holder.followText.setTextColor(getActivity().getResources().getColor(R.color.common_white));
                    holder.followText.setText("已关注");
                    holder.followIcon.setImageResource(R.drawable.followed);
                } else {
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    holder.followText.setTextColor(getActivity().getResources().getColor(R.color.common_green));
                    holder.followText.setText("关注");
                    holder.followIcon.setImageResource(R.drawable.follow);
                }
            }
        }
    }

    /**
     * Returns the net change since creation, not the full following count.
     */
    public int getFollowingCount() {
        return followingCount.get();
    }

    /**
     * The dialog and its confirm listener are built once; each user is passed through
     * showWithArgument and arrives as the argument of unfollowConfirm.
     */
    private void showUnfollowDialog(UserVO user) {
        if (unfollowDialog == null) {
            unfollowDialog = new CommonDialog2(getActivity());
            unfollowDialog.setMessage("取消关注TA？");
            unfollowDialog.setShowTitle(false);
            unfollowDialog.setConfirmListener(unfollowConfirm);
        }
        unfollowDialog.showWithArgument(user);
    }

    private void unfollow(final UserVO user) {
        showUnfollowDialog(user);
    }

    private CommonDialog2.OnDialogButtonClickListener unfollowConfirm = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object arg) {
            final UserVO user = (UserVO) arg;
            UserApi.unfollowUser(getActivity(), user.id, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<String, UserVO>(user) {

                @Override
                public void onTaggedFailure(UserVO tag, int statusCode, Throwable throwable) {
                    ToastUtils.showMessage("出错了");
                }

                @Override
                public void onTaggedSuccess(UserVO tag, int statusCode, String s) {
                    // On the own following list the row stays, now shown as not followed, and
                    // serverListedCount stops counting it.
                    tag.followed = false;
                    MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, tag);
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the handler added in onCreate so events stop reaching this fragment.
        MainContext.mainEventController.removeHandler(mainEventHandler);
        super.onDestroy();
    }

    /**
     * Cached row views, stored as the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        BaseSimpleDraweeView avatar;
        private ImageView vipTag;
        ImageView genderIcon;
        TextView nameText;
        TextView descText;
        View followLayout;
        ImageView followIcon;
        TextView followText;
    }

    /**
     * Receives the updated totalCount after each follow change on the signed-in user's own
     * following list.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }
}
