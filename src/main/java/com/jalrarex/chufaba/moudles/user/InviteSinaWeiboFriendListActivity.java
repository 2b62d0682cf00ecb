/*
 * Shows the current user's Sina Weibo friends in a paged list. Friends who already have an account
 * here can be followed or unfollowed, and the others can be invited with a Weibo share. onCreate
 * builds the list, then checkWeiboAuth either reuses a stored authorization that has not expired
 * or runs ShareSDK authorization; only after that does loadFriends fetch pages, using the size of
 * friendList as the offset. Follow and unfollow results are sent out as FRIEND_LIST_CHANGED
 * events, and this activity's own handler receives them and repaints the matching row. The loading
 * flag lets only one page request run at a time.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.VO.WeiboFriendListItemVO;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteSinaWeiboFriendListActivity extends BaseActivity {

    /**
     * Backing data for the adapter. Its size is also the offset sent for the next page, so rows
     * are only appended, or cleared when a refresh fails.
     */
    private final ArrayList<WeiboFriendListItemVO> friendList = new ArrayList<>();
    /**
     * Expiry time of the Weibo authorization, formatted as yyyy-MM-dd HH:mm:ss and sent with every
     * friend request; it is set before the first load in both auth paths.
     */
    private String authTimeText;
    /**
     * Total reported by the server in the latest page; scrolling asks for more only while fewer
     * rows than this are held.
     */
    private int totalCount;
    /**
     * Set when a request starts and cleared by appendFriends or onLoadFailed; while it is set,
     * loadFriends does nothing, so repeated scroll events cannot start duplicate requests.
     */
    private boolean loading = false;
    private ListView listView;
    private ProgressBar loadingMoreView;
    private TextView emptyTipView;
    private FrameLayout progressLayout;
    /**
     * Header plus footer view count, captured once in initViews after the footer is added;
     * subtracted from the list's item count to compare against the data size.
     */
    private int headerFooterCount;
    private CommonDialog2 confirmDialog;
    /**
     * Pixel size of 40dp, used as the maximum width and height of row avatars.
     */
    private int avatarSize;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int dataCount = friendList.size();
            // Loads the next page only when the last item is visible, the list is not at its top,
            // every data row is already in the adapter and the server has more. Example: one
            // footer, 20 friends, total 45 gives totalItemCount 21; with first 14 and 7 visible,
            // 14+7 = 21 and 21-1 = 20 matches the data, so the page at offset 20 is requested.
            if (firstVisibleItem != 0 && totalItemCount > 0 &&
                    firstVisibleItem + visibleItemCount == totalItemCount &&
                    (totalItemCount - headerFooterCount) == dataCount && dataCount < totalCount) {
                loadFriends(false);
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List positions count header views, so they are subtracted to index friendList; the
            // footer falls outside the range and is ignored. Only friends with an account (userId
            // > 0) open a profile.
            int index = position - listView.getHeaderViewsCount();
            if (index >= 0 && index < friendList.size()) {
                WeiboFriendListItemVO friend = friendList.get(index);
                if (friend != null && friend.userId > 0) {
                    openProfile(friend.userId);
                }
            }
        }
    };
    /**
     * Receives FRIEND_LIST_CHANGED events whose first argument is a UserVO and updates the
     * matching row's follow state. Registered in onCreate and removed in onDetachedFromWindow.
     */
    private EventHandler friendListChangedListener = new EventHandler(MainContext.MainEvent.FRIEND_LIST_CHANGED, "") {
        @Override
        public void handle(Object... objects) {
            UserVO vo = (UserVO) objects[0];
            updateFollowState(vo.id, vo.followed);
        }
    };
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friendList.size();
        }

        @Override
        public Object getItem(int position) {
            return friendList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated once per row, and their children are cached in a ViewHolder
            // stored as the view's tag; recycled rows reuse it. The shared follow click listener
            // is attached only here.
            if (convertView == null) {
                convertView = LayoutInflater.from(InviteSinaWeiboFriendListActivity.this).
                        inflate(R.layout.user_list_item_layout, null, false);
                holder = new ViewHolder();
                holder.avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.following_item_avatar);
                holder.avatar.setMaxHeight(avatarSize);
                holder.vipTag = (ImageView) convertView.findViewById(R.id.user_list_item_vip_tag);
                holder.avatar.setMaxWidth(avatarSize);
                holder.nameText = (TextView) convertView.findViewById(R.id.following_item_name);
                convertView.findViewById(R.id.following_item_gender).setVisibility(View.GONE);
                holder.descText = (TextView) convertView.findViewById(R.id.following_item_user_desc);
                holder.followLayout = convertView.findViewById(R.id.following_item_follow_layout);
                holder.followImage = (ImageView) convertView.findViewById(R.id.following_item_follow_image);
                holder.followText = (TextView) convertView.findViewById(R.id.following_item_follow_text);
                holder.followLayout.setOnClickListener(followClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The current position is written to the follow button's tag on every bind, so the
            // shared click listener can find this row's item even after recycling.
            holder.followLayout.setTag(position);
            WeiboFriendListItemVO item = friendList.get(position);
            ImageUtils.displayAvatar(item.weiboAvatar, holder.avatar);
            // The name is blanked when null so a recycled row does not keep the previous friend's
            // name.
            if (item.weiboName != null) {
                holder.nameText.setText(item.weiboName);
            } else {
                holder.nameText.setText("");
            }
            // Rows with an account show a joined-days text when days > 0, a follow button styled
            // by the followed state, and the VIP tag. Rows without an account show only an invite
            // button with a chat icon. Each branch sets every view explicitly because recycled
            // rows carry the previous item's state.
            if (item.userId > 0) {
                if (item.days > 0) {
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.descText.setText("已加入出发吧" + item.days + "天");
                } else {
                    holder.descText.setVisibility(View.GONE);
                    holder.descText.setText("");
                }
                if (item.followed) {
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                    holder.followText.setTextColor(getResources().getColor(R.color.common_white));
                    holder.followText.setText("已关注");
                    holder.followImage.setImageResource(R.drawable.followed);
                } else {
                    holder.followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    holder.followText.setTextColor(getResources().getColor(R.color.common_green));
                    holder.followText.setText("关注");
                    holder.followImage.setImageResource(R.drawable.follow);
                }
                if(item.vipUser){
                    holder.vipTag.setVisibility(View.VISIBLE);
                }else{
                    holder.vipTag.setVisibility(View.GONE);
                }
            } else {
                holder.descText.setVisibility(View.GONE);
                holder.vipTag.setVisibility(View.GONE);
                holder.followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                holder.followText.setTextColor(getResources().getColor(R.color.common_green));
                holder.followText.setText("邀请");
                holder.followImage.setImageResource(R.drawable.profile_chat);
            }
            return convertView;
        }
    };
    private View.OnClickListener followClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.following_item_follow_layout:
                    // The position comes from the tag set in getView. Unfollow goes through a
                    // confirm dialog, while follow calls the API directly.
                    int position = (Integer) v.getTag();
                    WeiboFriendListItemVO item = friendList.get(position);
                    if (item.userId > 0) {
                        if (item.followed) {
                            unfollow(item);
                        } else {
                            follow(item);
                        }
                    } else {
                        // A friend without an account is invited by a Weibo post that @-mentions
                        // their name, followed by an invite URL and a logo image; shareListener
                        // ignores every outcome, so the row does not change.
                        SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
                        shareParams.setText("@" + item.weiboName + "：" + getString(R.string.add_new_friend_invite_tip_url));
                        shareParams.setImageUrl(getString(R.string.share_logo_url));
                        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
                        weibo.setPlatformActionListener(shareListener);
                        weibo.share(shareParams);
                    }
                    break;
                // The same listener is set on the empty-tip view, so tapping it retries a full
                // refresh.
                case R.id.common_list_view_empty_tip:
                    loadFriends(true);
                    break;
            }
        }
    };
    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(Platform platform, int i) {

        }
    };
    /**
     * Used by follow's login dialog: after a successful login the friend passed as the dialog
     * argument is followed. start and cancel do nothing.
     */
    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object o) {

        }

        @Override
        public void success(Object o) {
            WeiboFriendListItemVO item = (WeiboFriendListItemVO) o;
            follow(item);
        }

        @Override
        public void cancel(Object o) {

        }
    };
    /**
     * Confirm action of the unfollow dialog; its argument is the item given to showWithArgument.
     * Success broadcasts a followed=false event instead of editing the row directly; failure only
     * shows a toast.
     */
    private CommonDialog2.OnDialogButtonClickListener cancelFollowListener = new CommonDialog2.OnDialogButtonClickListener() {

        @Override
        public void onClick(Object o) {
            final WeiboFriendListItemVO item = (WeiboFriendListItemVO) o;
            UserApi.unfollowUser(InviteSinaWeiboFriendListActivity.this, item.userId, ChufabaApplication.getCurrentUser().auth_token,
                    new ApiCallbacks.TaggedResultCallback<String, WeiboFriendListItemVO>(item) {

                        @Override
                        public void onTaggedFailure(WeiboFriendListItemVO weiboFriendListItemVO, int i, Throwable e) {
                            ToastUtils.showMessage("出错了");
                        }

                        @Override
                        public void onTaggedSuccess(WeiboFriendListItemVO weiboFriendListItemVO, int i, String s) {
                            // Only id and followed are read by this activity's handler.
                            UserVO vo = new UserVO();
                            vo.id = weiboFriendListItemVO.userId;
                            vo.followed = false;
                            vo.avatar = weiboFriendListItemVO.weiboAvatar;
                            vo.name = weiboFriendListItemVO.weiboName;
                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, vo);
                        }
                    });
        }
    };

    /**
     * Views must exist before checkWeiboAuth, because it can call loadFriends at once, which uses
     * loadingMoreView and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("新浪微博好友");
        setContentView(R.layout.common_list_view_layout);
        avatarSize = DisplayUtil.dpToPx(40.0F);
        initViews();
        checkWeiboAuth();
        MainContext.mainEventController.addHandler(friendListChangedListener);
    }

    /**
     * Adds a non-selectable footer holding the load-more spinner, then counts headers and footers.
     * It ends by making the progress view the list's empty view, so a spinner shows until the
     * first page arrives.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.scroll);
        View footerView = View.inflate(this, R.layout.view_footer, null);
        loadingMoreView = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        loadingMoreView.setVisibility(View.VISIBLE);
        // Only the spinner part of the shared footer layout is used.
        footerView.findViewById(R.id.view_footer_foot).setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
        headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();
        listView.setOnScrollListener(scrollListener);
        emptyTipView = (TextView) findViewById(R.id.common_list_view_empty_tip);
        emptyTipView.setOnClickListener(followClickListener);
        progressLayout = (FrameLayout) findViewById(R.id.common_list_view_progress);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        updateEmptyState(1);
    }

    /**
     * Reuses the stored authorization only when the current user has both a Weibo uid and a token,
     * and the platform's stored record expires in the future (milliseconds compared with
     * Date.getTime()); otherwise it asks for authorization.
     */
    private void checkWeiboAuth() {
        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        if (!TextUtils.isEmpty(ChufabaApplication.getCurrentUser().weibo_uid) &&
                !TextUtils.isEmpty(ChufabaApplication.getCurrentUser().weibo_token) &&
                platform.getDb() != null &&
                platform.getDb().getExpiresTime() > new Date().getTime()) {
            authTimeText = CommonUtils.formatDate(new Date(platform.getDb().getExpiresTime()), "yyyy-MM-dd HH:mm:ss");
            loadFriends(true);
        } else {
            // Success goes to onAuthResult, which checks the platform's stored record. Error and
            // cancel pass null so onAuthResult reports the failure.
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    onAuthResult(platform);
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    onAuthResult(null);
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    onAuthResult(null);
                }
            });
            // The result arrives through the listener set above.
            platform.authorize();
        }
    }

    private void onAuthResult(Platform platform) {
        // Counts as authorized when the platform is Sina Weibo and has a stored record after a
        // completed authorization. The uid and token are saved on the current user and persisted
        // before loading begins.
        if (platform != null && SinaWeibo.NAME.equals(platform.getName()) && platform.getDb() != null) {
            ChufabaApplication.getCurrentUser().weibo_uid = platform.getDb().getUserId();
            ChufabaApplication.getCurrentUser().weibo_token = platform.getDb().getToken();
            new UserService().update(ChufabaApplication.getCurrentUser());
            authTimeText = CommonUtils.formatDate(new Date(platform.getDb().getExpiresTime()), "yyyy-MM-dd HH:mm:ss");
            // UI work is posted with runOnUiThread so it runs on the main thread whichever thread
            // delivered the platform callback. Failure shows a toast and closes the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFriends(true);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("获取授权信息失败");
                    InviteSinaWeiboFriendListActivity.this.finish();
                }
            });
        }
    }

    /**
     * A state above 0 shows the progress view, 0 shows the no-friends text, and below 0 shows the
     * network-error text. Both views are hidden first; the ListView shows whichever is set only
     * while the adapter is empty.
     */
    private void updateEmptyState(int state) {
        progressLayout.setVisibility(View.GONE);
        emptyTipView.setVisibility(View.GONE);
        if (state > 0) {
            listView.setEmptyView(progressLayout);
        } else if (state == 0) {
            emptyTipView.setText("未获取到您的新浪微博好友");
            listView.setEmptyView(emptyTipView);
        } else {
            emptyTipView.setText("网络出错");
            listView.setEmptyView(emptyTipView);
        }
    }

    /**
     * With refresh set, the full-screen progress view is shown; otherwise the footer spinner is.
     * The offset is friendList.size(), so after a failed refresh clears the list the next load
     * starts at 0.
     */
    private void loadFriends(boolean refresh) {
        if (!loading) {
            if (refresh) {
                updateEmptyState(1);
            } else {
                loadingMoreView.setVisibility(View.VISIBLE);
            }
            loading = true;
            UserApi.getWeiboFriends(this, ChufabaApplication.getCurrentUser().auth_token, ChufabaApplication.getCurrentUser().weibo_uid,
                    ChufabaApplication.getCurrentUser().weibo_token, authTimeText, friendList.size(),
                    new ApiCallbacks.TaggedResultCallback<JSONObject, Boolean>(refresh) {
                        @Override
                        public void onTaggedFailure(Boolean refresh, int i, Throwable e) {
                            onLoadFailed(refresh);
                        }

                        @Override
                        public void onTaggedSuccess(Boolean refresh, int i, JSONObject jsonObject) {
                            if (jsonObject == null) {
                                onLoadFailed(refresh);
                            } else {
                                String status = jsonObject.optString("status");
                                // Any status other than "ok" counts as a failure, and the server's
                                // message is toasted when present.
                                if (!"ok".equals(status)) {
                                    onLoadFailed(refresh);
                                    String msg = jsonObject.optString("message");
                                    if (!TextUtils.isEmpty(msg)) {
                                        ToastUtils.showMessage(msg);
                                    }
                                } else {
                                    // optInt gives 0 when "total" is missing, which stops further
                                    // paging.
                                    totalCount = jsonObject.optInt("total");
                                    JSONArray array = jsonObject.optJSONArray("users");
                                    if (array != null && array.length() > 0) {
                                        int len = array.length();
                                        ArrayList<WeiboFriendListItemVO> items = new ArrayList<WeiboFriendListItemVO>();
                                        for (int index = 0; index < len; index++) {
                                            JSONObject obj = array.optJSONObject(index);
                                            // Null entries are skipped; missing keys default to
                                            // empty, 0 or false, and a userId of 0 makes the row
                                            // an invite row.
                                            if (obj != null) {
                                                WeiboFriendListItemVO item = new WeiboFriendListItemVO();
                                                item.weiboUid = obj.optString("uid");
                                                item.weiboName = obj.optString("name");
                                                item.weiboAvatar = obj.optString("image");
                                                item.userId = obj.optInt("user_id");
                                                item.followed = obj.optBoolean("followed");
                                                item.days = obj.optInt("days");
                                                item.vipUser = obj.optBoolean("vip");
                                                items.add(item);
                                            }
                                        }
                                        appendFriends(items, refresh);
                                    } else {
                                        appendFriends(null, refresh);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Clears the loading state and footer spinner. An empty page while loading more toasts that
     * there is nothing more. A refresh that leaves no friends at all switches the empty view to
     * the no-friends text.
     */
    private void appendFriends(List<WeiboFriendListItemVO> items, boolean refresh) {
        loading = false;
        loadingMoreView.setVisibility(View.GONE);
        if (items != null && items.size() > 0) {
            friendList.addAll(items);
            adapter.notifyDataSetChanged();
        } else if (!refresh) {
            ToastUtils.showMessage("没有了~");
        }
        if (refresh && friendList.size() == 0) {
            updateEmptyState(0);
        }
    }

    /**
     * A failed refresh clears the list and shows the network-error view, which can be tapped to
     * retry. A failed load-more keeps the rows and only shows a toast.
     */
    private void onLoadFailed(boolean refresh) {
        loading = false;
        loadingMoreView.setVisibility(View.GONE);
        if (refresh) {
            friendList.clear();
            updateEmptyState(-1);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showMessage("网络错误");
        }
    }

    private void openProfile(int uid) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ProfileActivity.EXTRA_UID, uid);
        startActivity(intent);
    }

    /**
     * With no current user, a login dialog carrying the item is shown, and loginCallback calls
     * follow again after login. Success broadcasts a followed=true event, which updates the row.
     */
    private void follow(final WeiboFriendListItemVO item) {
        if (ChufabaApplication.getCurrentUser() == null) {
            LoginDialog.createWithCallback(this, item, loginCallback);
        } else {
            UserApi.followUser(this, item.userId, ChufabaApplication.getCurrentUser().auth_token,
                    new ApiCallbacks.TaggedResultCallback<String, WeiboFriendListItemVO>(item) {

                        @Override
                        public void onTaggedFailure(WeiboFriendListItemVO tag, int code, Throwable error) {
                            ToastUtils.showMessage("出错了");
                        }

                        @Override
                        public void onTaggedSuccess(WeiboFriendListItemVO tag, int code, String result) {
                            UserVO vo = new UserVO();
                            vo.id = tag.userId;
                            vo.followed = true;
                            vo.avatar = tag.weiboAvatar;
                            vo.name = tag.weiboName;
                            MainContext.mainEventController.dispatchEvent(MainContext.MainEvent.FRIEND_LIST_CHANGED, vo);
                        }
                    }
            );
        }
    }

    /**
     * Linear search by userId that returns the first match, or -1 when none matches.
     */
    private int indexOfUser(int userId) {
        for (int i = 0, count = friendList.size(); i < count; i++) {
            if (friendList.get(i) != null && friendList.get(i).userId == userId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Updates the model, then repaints the row only if it is on screen. The child index is pos
     * minus the first visible position plus the header count; for example pos 12 with first
     * visible 9 and no headers gives child 3. Rows off screen pick up the state at their next
     * getView.
     */
    private void updateFollowState(int id, boolean followed) {
        int pos = indexOfUser(id);
        if (pos >= 0) {
            friendList.get(pos).followed = followed;
            int targetItemPosition = pos - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount();
            View msgItem = listView.getChildAt(targetItemPosition);
            // Only row views carry a ViewHolder tag; the footer has none, so it is skipped.
            if (msgItem != null && msgItem.getTag() != null) {
                // 存在于现在显示范围
                ViewHolder viewHolder = (ViewHolder) msgItem.getTag();
                if (followed) {
                    viewHolder.followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                    viewHolder.followText.setTextColor(getResources().getColor(R.color.common_white));
                    viewHolder.followText.setText("已关注");
                    viewHolder.followImage.setImageResource(R.drawable.followed);
                } else {
                    viewHolder.followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                    viewHolder.followText.setTextColor(getResources().getColor(R.color.common_green));
                    viewHolder.followText.setText("关注");
                    viewHolder.followImage.setImageResource(R.drawable.follow);
                }
            }
        }
    }

    /**
     * The dialog is built once and reused; the item is passed on each show, so the confirm
     * listener unfollows the right friend.
     */
    private void showUnfollowDialog(WeiboFriendListItemVO item) {
        if (confirmDialog == null) {
            confirmDialog = new CommonDialog2(this);
            confirmDialog.setMessage("取消关注TA？");
            confirmDialog.setShowTitle(false);
            confirmDialog.setConfirmListener(cancelFollowListener);
        }
        confirmDialog.showWithArgument(item);
    }

    private void unfollow(WeiboFriendListItemVO item) {
        showUnfollowDialog(item);
    }

    /**
     * Caches a row's child views so getView and updateFollowState avoid repeated lookups.
     */
    private class ViewHolder {
        BaseSimpleDraweeView avatar;
        TextView nameText;
        TextView descText;
        View followLayout;
        ImageView followImage;
        TextView followText;
        private ImageView vipTag;
    }

    /**
     * Pairs with addHandler in onCreate so the event controller stops calling this activity.
     */
    @Override
    public void onDetachedFromWindow() {
        MainContext.mainEventController.removeHandler(friendListChangedListener);
        super.onDetachedFromWindow();
    }
}
