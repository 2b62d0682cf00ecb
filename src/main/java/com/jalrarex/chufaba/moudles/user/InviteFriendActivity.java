/*
 * Shows an invite screen: a list whose two header views hold four invite entry points (a Weibo
 * friend list, a WeChat chat-or-Moments share dialog, a QQ share and the SMS composer) and whose
 * rows are recommended users fetched from the server. The fetched RecommendFollow is kept in
 * recommendFollow, saved to the instance-state bundle and restored in onCreate, so a recreated
 * screen skips the request. Otherwise loadRecommendations queues an HTTP task, and onSuccess hands
 * its result to FriendAdapter. Each row shows an avatar, a name, an optional intro, a follow
 * button that calls UserApi and toggles a local flag on success, and a horizontal strip of
 * recommended items. The WeChat, Moments and QQ shares all report back through shareListener,
 * which shows a toast.
 */
package com.jalrarex.chufaba.moudles.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.HorizontalListView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.recommendFollow.RecommendFollow;
import com.jalrarex.chufaba.model.recommendFollow.RecommendPc;
import com.jalrarex.chufaba.model.recommendFollow.User;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.util.ImageUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 邀请好友
 */
public class InviteFriendActivity extends BaseActivity {
    /**
     * The key is built from the class name so that onSaveInstanceState and onCreate read and write
     * the same bundle entry.
     */
    private static final String stateKey = InviteFriendActivity.class.getName() + "_key";
    /**
     * Null until the request succeeds or a saved copy is restored. Row clicks index into its user
     * list, so it is always set together with the adapter's users, in onCreate and in onSuccess.
     */
    private RecommendFollow recommendFollow;
    private FriendAdapter friendAdapter;
    /**
     * Created on the first WeChat tap and reused afterwards, so its two option listeners are wired
     * only once.
     */
    private CommonDialog2 wechatDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_new_friend_title);
        setContentView(R.layout.recommend_follow);
        final ListView listView = getViewById(R.id.add_frend_list);
        View headerView1 = View.inflate(this, R.layout.invite_frined_activity_layout, null);
        View headerView2 = View.inflate(this, R.layout.recommend_follow_head2, null);

        // All four entry rows share one listener, which dispatches on the clicked view's id.
        getViewById(headerView1, R.id.add_new_frined_weibo_layout).setOnClickListener(inviteClickListener);
        getViewById(headerView1, R.id.add_new_frined_wechat_layout).setOnClickListener(inviteClickListener);
        getViewById(headerView1, R.id.add_new_frined_qq_layout).setOnClickListener(inviteClickListener);
        getViewById(headerView1, R.id.add_new_frined_contact_layout).setOnClickListener(inviteClickListener);

        // Both headers are added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerView1);
        listView.addHeaderView(headerView2);
        friendAdapter = new FriendAdapter(this);
        listView.setAdapter(friendAdapter);

        if(savedInstanceState != null) {
            recommendFollow = savedInstanceState.getParcelable(stateKey);
        }
        // Only fetches when nothing was restored. After a rotation, for example, the saved list is
        // shown again without a new request.
        if(recommendFollow == null) {
            loadRecommendations();
        } else {
            friendAdapter.setUsers(recommendFollow.getUsers());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the two header views, so they are subtracted first. A tap
                // at position 3 maps to user index 1. Header taps give a negative index and are
                // ignored.
                if (position - listView.getHeaderViewsCount() >= 0) {
                    Intent intent = new Intent(InviteFriendActivity.this, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_UID, recommendFollow.getUsers().get(position - listView.getHeaderViewsCount()).getId());
                    startActivity(intent);
                }
            }
        });

    }

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add_new_frined_weibo_layout:
                    inviteSinaWeiboFriends();
                    break;
                case R.id.add_new_frined_wechat_layout:
                    showWechatDialog();
                    break;
                case R.id.add_new_frined_qq_layout:
                    shareToQq();
                    break;
                case R.id.add_new_frined_contact_layout:
                    // An "smsto:" URI with no recipient opens the messaging composer with only the
                    // body filled in, so the user chooses the recipients.
                    Uri uri = Uri.parse("smsto:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", getString(R.string.add_new_friend_invite_tip_url));
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Shared by the WeChat, Moments and QQ shares. An error or completion shows a toast, and a
     * cancel is silent.
     */
    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            ToastUtils.showMessage("发送失败");
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            ToastUtils.showMessage("已发送邀请");
        }

        @Override
        public void onCancel(Platform platform, int action) {}
    };

    /**
     * Request code 1024 is the value onSuccess switches on, and RecommendFollow is the type that
     * branch casts the result to.
     */
    public void loadRecommendations() {
        HttpTask task = HttpTask.obtain(1024, "httpGet", RecommendFollow.class, taskListener,
                "https://api.travelplanner.example/v2/recommends/users.json");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        // A failure is only logged. The list stays empty and no retry is made.
        super.onFail(task, e);
        e.printStackTrace();
    }

    @Override
    public void onSuccess(BaseTask task, Object t) {
        super.onSuccess(task, t);
        // Switching on the task code keeps results of other tasks from being cast to
        // RecommendFollow.
        switch (task.code) {
            case 1024:
                recommendFollow = (RecommendFollow) t;
                friendAdapter.setUsers(recommendFollow.getUsers());
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // If nothing has loaded yet this stores null, so onCreate fetches again after recreation.
        outState.putParcelable(stateKey, recommendFollow);
        super.onSaveInstanceState(outState);
    }

    private void inviteSinaWeiboFriends() {
        startActivity(new Intent(InviteFriendActivity.this, InviteSinaWeiboFriendListActivity.class));
    }

    private void showWechatDialog() {
        if (wechatDialog == null) {
            wechatDialog = new CommonDialog2(this);
            // Title and both buttons are hidden, so the dialog shows only the two option views,
            // and each option dismisses it itself.
            wechatDialog.setShowTitle(false);
            wechatDialog.setShowConfirmButton(false);
            wechatDialog.setShowCancelButton(false);

            View wechatDialogView = View.inflate(this, R.layout.invite_friend_wechat_selection_dialog_view, null);
            wechatDialog.setCenterView(wechatDialogView);
            wechatDialogView.findViewById(R.id.invite_friend_wechat_dialog_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chat share is sent as a webpage card with a fixed title, the invite text
                    // without a link, a separate link and a logo image from resources.
                    Wechat.ShareParams sp = new Wechat.ShareParams();
                    sp.setShareType(Platform.SHARE_WEBPAGE);
                    sp.setTitle("出发吧-旅行计划");
                    sp.setText(getString(R.string.add_new_friend_invite_tip_no_url));
                    sp.setUrl("http://travelplanner.example");
                    sp.setImageUrl(getResources().getString(R.string.share_logo_url));

                    Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                    weixin.setPlatformActionListener(shareListener);
                    weixin.share(sp);
                    // The dialog closes as soon as the share is handed off. The outcome arrives
                    // later through shareListener.
                    wechatDialog.dismiss();
                }
            });
            wechatDialogView.findViewById(R.id.invite_friend_wechat_dialog_moments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
                    sp.setShareType(Platform.SHARE_WEBPAGE);
                    // Unlike the chat share, Moments uses the invite text as both title and text.
                    sp.setTitle(getString(R.string.add_new_friend_invite_tip_no_url));
                    sp.setText(getString(R.string.add_new_friend_invite_tip_no_url));
                    sp.setUrl("http://travelplanner.example");
                    sp.setImageUrl(getResources().getString(R.string.share_logo_url));

                    Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    wechatMoments.setPlatformActionListener(shareListener);
                    wechatMoments.share(sp);
                    wechatDialog.dismiss();
                }
            });
        }
        wechatDialog.show();
    }

    /**
     * Only a title and text are set here, and the text is the variant string with the link,
     * because no separate URL is passed as it is for WeChat.
     */
    private void shareToQq() {
        QQ.ShareParams sp = new QQ.ShareParams();
        sp.setTitle("出发吧-旅行计划");
        sp.setText(getString(R.string.add_new_friend_invite_tip_url));

        Platform qzone = ShareSDK.getPlatform(QQ.NAME);
        qzone.setPlatformActionListener(shareListener);
        qzone.share(sp);
    }

    /**
     * Binds recommended users to rows. It reads the list it was given by setUsers directly, so the
     * activity's click handler and this adapter index the same list.
     */
    class FriendAdapter extends BaseAdapter {
        private List<User> users;
        private Context context;

        public FriendAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows only its headers until data arrives.
            return users == null ? 0 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id. The click handler does not use this id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final  User user = users.get(position);
            final ViewHolder viewHolder;
            // New rows inflate the layout and cache their child views in a ViewHolder tag.
            // Recycled rows reuse that cache.
            if(convertView == null) {
                convertView = View.inflate(context, R.layout.recmmend_follow_item, null);
                viewHolder = new ViewHolder();
                viewHolder.avatarView = getViewById(convertView, R.id.avatar);
                viewHolder.nameView = getViewById(convertView, R.id.name);
                viewHolder.introView = getViewById(convertView, R.id.intro);
                viewHolder.followButton = getViewById(convertView, R.id.following_item_follow_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageUtil.displayAvatar(user.getAvatar(), viewHolder.avatarView);
            viewHolder.nameView.setText(user.getName());
            viewHolder.introView.setText(user.getIntro());
            // StringUtils.isEmpty treats null and "" alike, so a row with no intro hides the view
            // entirely rather than leaving a blank line.
            if (!StringUtils.isEmpty(user.getIntro())) {
                viewHolder.introView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.introView.setVisibility(View.GONE);
            }

            // A fresh listener is attached on every bind, so a recycled button acts on the user
            // now shown rather than the row's earlier one.
            viewHolder.followButton.setOnClickListener(new FollowClickListener(user, position));
            // Styles the button from the user's flag. updateFollowState also writes that same flag
            // back into the list.
            updateFollowState(position, user.getIsFollowed(), viewHolder.followButton);

            // The strip is looked up and given a new adapter on every bind, since it is not kept
            // in the ViewHolder.
            final HorizontalListView horizontalListView = getViewById(convertView, R.id.img_list);
            horizontalListView.setAdapter(new RecommendFollowAdapter(context, user.getRecommendPcs()));
            horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                    // position1 indexes this user's recommended items, not the outer list.
                    RecommendPc currentPc = user.getRecommendPcs().get(position1);
                    Intent intent = new Intent(context, PcCommentActivity.class);
                    intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, currentPc.getUrl());
                    ((Activity)context).startActivityForResult(intent, 100);
                }
            });

            return convertView;
        }

        /**
         * Applies one of two looks: followed is a green fill, white text and "已关注"; not followed
         * is a green border, green text and "关注". In either branch it stores isFollowed back into
         * users at position. getView passes the value it just read from that same entry, so the
         * stored value stays the same.
         */
        private void updateFollowState(int position, boolean isFollowed, View followButton) {
            ImageView followImage = getViewById(followButton, R.id.following_item_follow_image);
            TextView followText = getViewById(followButton, R.id.following_item_follow_text);
            if(isFollowed) {
                followButton.setBackgroundResource(R.drawable.shape_green_solid);
                followImage.setImageResource(R.drawable.followed);
                followText.setTextColor(context.getResources().getColor(R.color.common_white));
                followText.setText("已关注");
                users.get(position).setIsFollowed(isFollowed);
            } else {
                followButton.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                followImage.setImageResource(R.drawable.follow);
                followText.setTextColor(context.getResources().getColor(R.color.common_green));
                followText.setText("关注");
                users.get(position).setIsFollowed(isFollowed);
            }
        }

        /**
         * Replaces the list reference and triggers a redraw. Passing null empties the list through
         * getCount.
         */
        public void setUsers(List<User> users) {
            this.users = users;
            notifyDataSetChanged();
        }

        class ViewHolder {
            BaseSimpleDraweeView avatarView;
            TextView nameView;
            TextView introView;
            View followButton;
        }

        /**
         * Captures the user and position at bind time. Taps act on the captured User object, so
         * the toggle still reaches the right user after the row is recycled.
         */
        class FollowClickListener implements View.OnClickListener {
            private final User user;
            private final int position;

            FollowClickListener(User user, int position) {
                this.user = user;
                this.position = position;
            }

            @Override
            public void onClick(final View v) {
                // The current flag picks the call: a followed user is unfollowed, and anyone else
                // is followed. Both branches send the current user's auth token.
                if(user.getIsFollowed()) {
                    UserApi.unfollowUser(context, user.getId(), ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onSuccess(int status, Object result) {
                            // The result object is cast to String before being passed on.
                            // handleSuccess does not read it.
                            handleSuccess(status, (String) result);
                        }

                        @Override
                        public void onFailure(int status, Throwable throwable) {
                            // On failure the flag and button are left as they were, so the row
                            // still shows the state before the tap.
                            ToastUtils.showMessage("出错了");
                        }

                        public void handleSuccess(int status, String result) {
                            // Success flips the local flag instead of reading it from the
                            // response, then redraws whichever row now shows this user.
                            user.setIsFollowed(!user.getIsFollowed());
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    UserApi.followUser(context, user.getId(), ChufabaApplication.getCurrentUser().auth_token, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onSuccess(int status, Object result) {
                            handleSuccess(status, (String) result);
                        }

                        @Override
                        public void onFailure(int status, Throwable throwable) {
                            // Same as the unfollow failure: only a toast is shown, and the button
                            // keeps its previous look.
                            ToastUtils.showMessage("出错了");
                        }

                        public void handleSuccess(int status, String result) {
                            // Same as unfollow: the flag is toggled locally and the list is
                            // redrawn.
                            user.setIsFollowed(!user.getIsFollowed());
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

    }
}
