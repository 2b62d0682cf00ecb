/*
 * Shows a journal's like button, a flow of liker avatars limited to three rows, and an "all likes"
 * link when there are more likers than fit. bindData stores the FindLikeAndCommentVO and redraws
 * from it. A tap on the like button checks login, then onLikeClicked either restores a local liked
 * flag or sends a like or unlike request. On success, setLiked edits the shared likes list and the
 * FlowLayout children together, so the current user's avatar moves to the front or is removed.
 * likeAndComment must be bound before any like action, since every path reads it without a null
 * check.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemCheckListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.LikeRequests;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.FindLikeAndCommentVO;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.moudles.likes.LikesAllActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class UserLikesView extends LinearLayout {
    private TextView usefulCountView;
    private ImageView usefulImage;
    private LinearLayout usefulLayout;
    private FlowLayout flowLayout;
    private Context context;
    private int placeholderId;
    /**
     * Starts at 24, but addAvatars recomputes it from the screen width once there is at least one
     * like.
     */
    private int maxVisibleAvatars = 24;
    private int avatarSize;
    private int avatarMargin;
    private FindLikeAndCommentVO likeAndComment;
    private String journalPath;
    private ItemCheckListener likedCallback;
    private View likesCountLayout;
    private TextView likesCountView;
    private LoginDialog loginDialog;

    /**
     * placeholderId is the resource shown in each avatar while its image loads. The AttributeSet
     * constructor leaves it at 0.
     */
    public UserLikesView(Context context, int placeholderId) {
        super(context, null);
        this.context = context;
        this.placeholderId = placeholderId;
        LayoutInflater.from(context).inflate(R.layout.custom_user_like_layout, this, true);
        initDimensions();
        initViews();
    }

    public UserLikesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_user_like_layout, this, true);
        initDimensions();
        initViews();
    }

    private void initDimensions() {
        avatarSize = DisplayUtil.dpToPx(32.0F);
        avatarMargin = DisplayUtil.dpToPx(8.0F);
    }

    private void initViews() {
        usefulCountView = (TextView) findViewById(R.id.comment_like_useful_count);
        likesCountView = (TextView) findViewById(R.id.likes_count_view);
        likesCountLayout = findViewById(R.id.likes_count_layout);
        likesCountLayout.setOnClickListener(likesCountClickListener);
        usefulImage = (ImageView) findViewById(R.id.comment_like_useful_image);
        usefulLayout = (LinearLayout) findViewById(R.id.comment_like_useful_layout);
        flowLayout = (FlowLayout)findViewById(R.id.comment_like_flowLayout);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        usefulLayout.setOnClickListener(likeClickListener);
    }

    public void bindData(String journalPath, FindLikeAndCommentVO likeAndComment) {
        this.journalPath = journalPath;
        // A null argument still replaces journalPath but keeps the earlier data and display.
        if(likeAndComment != null){
            this.likeAndComment = likeAndComment;
            // A missing likes list becomes an empty one, so every later size(), get() and add()
            // call on it is valid.
            if (this.likeAndComment.likes == null)
                this.likeAndComment.likes = new ArrayList<SimpleAvatarVO>();
            // updateLikedState runs before addAvatars and calls refreshLikeList, which still reads
            // the new data's list size; addAvatars then refreshes it again.
            updateLikedState(this.likeAndComment.liked);
            addAvatars();
            if (likedCallback != null)
                likedCallback.onItemChecked(this.likeAndComment.likes.size(),this.likeAndComment.liked);
        }
    }

    private void addAvatars(){
        flowLayout.removeAllViews();
        if(likeAndComment.likes.size() > 0){
            // Computes how many avatar cells fit across the screen after a 32 dp allowance, using
            // integer division. For example, if a 1080 px screen gives 96 px for 32 dp and 24 px
            // for 8 dp, then (1080-96)/(96+24) = 8 per row, so 24 avatars are shown at most.
            int avatarsPerRow = (DisplayUtil.getScreenWidth()-DisplayUtil.dpToPx(32.0F))/(avatarSize+avatarMargin);
            maxVisibleAvatars = avatarsPerRow*3;
            for (int i = 0; i < maxVisibleAvatars && i < likeAndComment.likes.size(); i++) {
                SimpleAvatarVO vo = likeAndComment.likes.get(i);
                addAvatar(vo.id,vo.avatar,vo.vipUser,-1);
            }
        }
        refreshLikeList();
    }

    private void refreshLikeList(){
        // Hides the avatar flow when nobody has liked and passes the full like count on, which
        // decides whether the "all likes" link appears.
        if (likeAndComment.likes.size() <= 0){
            flowLayout.setVisibility(GONE);
            updateLikesCount(0);
        }else {
            flowLayout.setVisibility(VISIBLE);
            updateLikesCount(likeAndComment.likes.size());
        }
    }

    private void syncLikesVisibility() {
        if (likeAndComment.likes != null && likeAndComment.likes.size() > 0) {
            flowLayout.setVisibility(VISIBLE);
            updateLikesCount(likeAndComment.likes.size());
        } else {
            flowLayout.setVisibility(GONE);
            updateLikesCount(0);
        }
    }

    private void updateLikesCount(int numOfLikes) {
        // The link appears only when some likers are hidden. For example, 30 likes with 24 visible
        // shows the link with 30, while exactly 24 hides it.
        if(numOfLikes <= maxVisibleAvatars){
            likesCountLayout.setVisibility(GONE);
        }else {
            likesCountLayout.setVisibility(VISIBLE);
            likesCountView.setText("全部的赞 ("+numOfLikes+")");
        }
    }

    private void updateLikedState(boolean liked) {
        if (liked) {
            usefulImage.setImageResource(R.drawable.comment_useful_green);
            usefulCountView.setTextColor(context.getResources().getColor(R.color.common_green));
        } else {
            usefulImage.setImageResource(R.drawable.comment_useful_gray);
            usefulCountView.setTextColor(context.getResources().getColor(R.color.common_gray));
        }
        // Also refreshes the flow visibility and the link, so callers get a consistent display
        // from this one call.
        refreshLikeList();
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, ProfileActivity.class);
            // Reads the user id that addAvatar stored as the tag of the clicked VIP wrapper.
            intent.putExtra(ProfileActivity.EXTRA_UID, (Integer)view.getTag());
            context.startActivity(intent);
        }
    };

    /**
     * A VIP avatar is wrapped in a RelativeLayout with a badge aligned to the avatar's
     * bottom-right corner. That wrapper, not the avatar, becomes the FlowLayout child, so child
     * indexes still match the positions in the likes list.
     */
    private void addAvatar(int userId, String avatarUrl,boolean vipUser, int index) { //添加头像，index 为在FlowLayout的位置，-1则自动定位
        BaseSimpleDraweeView avatar = new BaseSimpleDraweeView(context);
        avatar.setHierarchy(ImageUtils.createCoverHierarchy(getResources(), placeholderId));
        ImageUtils.displayAvatar(avatarUrl,avatar);
        org.apmem.tools.layouts.FlowLayout.LayoutParams params = new org.apmem.tools.layouts.FlowLayout.LayoutParams(
                avatarSize, avatarSize);
        params.rightMargin = avatarMargin;
        params.bottomMargin = avatarMargin;
        if (vipUser)
        {
            // The badge's ALIGN_RIGHT and ALIGN_BOTTOM rules need the avatar to have an id inside
            // the wrapper; each wrapper is its own layout, so reusing one id works.
            avatar.setId(R.id.common_id);
            RelativeLayout vipAvatarLayout = new RelativeLayout(getContext());
            vipAvatarLayout.setLayoutParams(params);
            vipAvatarLayout.setTag(userId);
            vipAvatarLayout.setOnClickListener(avatarClickListener);
            vipAvatarLayout.addView(avatar,new RelativeLayout.LayoutParams(avatarSize, avatarSize));
            RelativeLayout.LayoutParams vipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            vipParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.common_id);
            vipParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.common_id);
            ImageView vipTag = new ImageView(getContext());
            vipTag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vipTag.setImageResource(R.drawable.user_vip_tag_small);
            vipAvatarLayout.addView(vipTag, vipParams);
            if (index >= 0)
                flowLayout.addView(vipAvatarLayout,index);
            else
                flowLayout.addView(vipAvatarLayout);
        }
        else
        {
            if (index >= 0)
                flowLayout.addView(avatar,index,params);
            else
                flowLayout.addView(avatar,params);
        }
        // The inner avatar gets its own tag and listener as well, so a tap on it opens the profile
        // whichever view is hit.
        avatar.setTag(userId);
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class).
                                putExtra(ProfileActivity.EXTRA_UID, (Integer) v.getTag())
                );
            }
        });
    }

    public void setLiked(boolean liked) {
        // The flag is set first because updateCurrentUserLike chooses between adding and removing
        // by reading likeAndComment.liked.
        likeAndComment.liked = liked;
        updateCurrentUserLike();
        syncLikesVisibility();
        updateLikedState(liked);
        if(likedCallback != null){
            likedCallback.onItemChecked(likeAndComment.likes.size(),liked);
        }
    }

    private void updateCurrentUserLike() {
        if (ChufabaApplication.getCurrentUser() != null) {
            int index = 0;
            // Scans for the current user's main_account; when it is absent, index ends equal to
            // the list size.
            for(; index<likeAndComment.likes.size() && likeAndComment.likes.get(index).id != ChufabaApplication.getCurrentUser().main_account; index++);
            if (likeAndComment.liked){
                SimpleAvatarVO vo = new SimpleAvatarVO();
                vo.avatar = ChufabaApplication.getCurrentUser().avatar;
                vo.id = ChufabaApplication.getCurrentUser().main_account;
                vo.vipUser = ChufabaApplication.getCurrentUser().vip;
                // Any earlier entry for the user is removed before the new one is put first, so
                // the user is never listed twice.
                if (index < likeAndComment.likes.size())
                    likeAndComment.likes.remove(index);
                // The user's avatar is already visible, so its view is moved to slot 0 instead of
                // being rebuilt.
                if (index < flowLayout.getChildCount()){ // 像列表的前面移动
                    View view = flowLayout.getChildAt(index);
                    if (view != null)
                        flowLayout.removeViewAt(index);
                    flowLayout.addView(view,0);
                    likeAndComment.likes.add(0,vo);
                }else {
                    // The flow is full, so the last visible avatar is dropped to make room for the
                    // new one at the front.
                    if (flowLayout.getChildCount() >= maxVisibleAvatars){
                        flowLayout.removeViewAt(maxVisibleAvatars-1);
                    }
                    likeAndComment.likes.add(0, vo); // 将自己的信息放到首位
                    addAvatar(ChufabaApplication.getCurrentUser().main_account, ChufabaApplication.getCurrentUser().avatar,ChufabaApplication.getCurrentUser().vip,0);
                }
            }else {
                if ( index < likeAndComment.likes.size()){
                    if (flowLayout.getChildCount() > index){
                        flowLayout.removeViewAt(index);
                        likeAndComment.likes.remove(index);
                        // Removing a visible avatar lets the first hidden liker move into view.
                        // For example, with 30 likes and 24 slots, removing slot 3 leaves 29, and
                        // the liker now at index 23 is drawn in the last slot.
                        if (likeAndComment.likes.size() >= maxVisibleAvatars){
                            SimpleAvatarVO vo = likeAndComment.likes.get(maxVisibleAvatars-1);
                            if (vo != null)
                                addAvatar(vo.id, vo.avatar,vo.vipUser, maxVisibleAvatars-1);
                        }
                        // Once the list is empty, any leftover views are cleared so the flow
                        // matches the list.
                        if (likeAndComment.likes.size() < 1){
                            flowLayout.removeAllViews();
                        }
                    }else {
                        // The user's avatar was beyond the visible rows, so only the list entry
                        // has to go.
                        likeAndComment.likes.remove(index);
                    }
                }
            }
        }
    }

    public void onLikeClicked() {
        if (!NetworkUtils.isNetworkConnected()){
            ToastUtils.showMessage(context.getString(R.string.error_network_is_unavaible));
        }
        else if(ChufabaApplication.getCurrentUser() == null){
            ToastUtils.showMessage(context.getString(R.string.error_user_is_not_logined));
        }
        else{
            SimpleAvatarVO likeVO = new SimpleAvatarVO();
            likeVO.avatar = ChufabaApplication.getCurrentUser().avatar;
            likeVO.id = ChufabaApplication.getCurrentUser().main_account;
            likeVO.vipUser = ChufabaApplication.getCurrentUser().vip;
            // Whether the list already holds the user depends on SimpleAvatarVO.equals. If it
            // does, the view is marked liked locally and no request is sent.
            if (likeAndComment.liked == false && likeAndComment.likes.contains(likeVO)){
                likeAndComment.liked = true;
                updateLikedState(likeAndComment.liked);
                if(likedCallback != null){
                    likedCallback.onItemChecked(likeAndComment.likes.size(),true);
                }
            }
            else if(likeAndComment.liked){
                sendUnlike();
            }else{
                sendLike();
            }
        }
    }

    private OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A logged-out tap opens the login dialog instead; after a successful login, the
            // dialog listener repeats the like action.
            if(ChufabaApplication.getCurrentUser() == null){ // 还没登录
                showLoginDialog();
            }else{
                onLikeClicked();
            }
        }
    };

    private void sendLike(){
        LikeRequests.like(context,journalPath,ChufabaApplication.getCurrentUser().auth_token,new ResultCallback<Integer>(){

            @Override
            public void onSuccess(int statusCode, Integer data) {
                // Only a non-negative result updates the view, and a failure leaves everything
                // unchanged, so the icon only changes once the server accepts the request.
                if (data > -1){
                    setLiked(true);
                }
            }

            @Override
            public void onFailure(int errorStatuSCode, Throwable error) {}
        });
    }

    private void sendUnlike(){
        LikeRequests.unlike(context, journalPath, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(int statusCode, Integer data) {
                if (data > -1){
                    setLiked(false);
                }
            }

            @Override
            public void onFailure(int errorStatuSCode, Throwable error) {}
        });
    }

    private LoginDialog.LoginCallback loginDialogListener = new LoginDialog.LoginCallback() {
        @Override
        public void success(Object object) {
            onLikeClicked();
        }

        @Override
        public void start(Object object) {/**do nothing*/}

        @Override
        public void cancel(Object object) {/**do nothing*/}
    };

    private void showLoginDialog(){ // 登录Dialog
        // The dialog is created once and reused, and show is skipped while it is open, so repeated
        // taps never stack dialogs.
        if (loginDialog == null)
            loginDialog = new LoginDialog(context,loginDialogListener);
        if (!loginDialog.isShowing())
            loginDialog.show();
    }

    public void setLikedClickCallback(ItemCheckListener callBack){
        likedCallback = callBack;
    }

    private OnClickListener likesCountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.likes_count_layout:
                    Intent intent = new Intent(context, LikesAllActivity.class);
                    // Passes journalPath, the value from the latest bindData, to the full likes
                    // screen.
                    intent.putExtra(LikesAllActivity.EXTRA_RESOURCE_URL, journalPath);
                    context.startActivity(intent);
                    break;
            }
        }
    };
}
