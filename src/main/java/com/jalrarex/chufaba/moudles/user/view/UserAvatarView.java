/*
 * Shows a user's avatar with an optional VIP badge and opens that user's profile when tapped.
 * setUserAvatar, or setUser, loads the image, stores the uid as the view tag and attaches
 * clickListener, which reads the tag back to build the profile intent. setUserAvatar always resets
 * the badge to the small drawable, so setUserVipScaleType only takes effect when called after it.
 */
package com.jalrarex.chufaba.moudles.user.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class UserAvatarView extends RelativeLayout {

    /**
     * Size codes for setUserVipScaleType. They are compared by equality, not as bit flags, so any
     * other value, including combinations, gives the small badge.
     */
    public static int SCALE_BIG = 0x01;
    public static int SCALE_MIDDLE = 0x02;
    public static int SCALE_SMALL = 0x04;
    private BaseSimpleDraweeView avatarImage;
    private ImageView vipTagView;

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_avatar_view_layout, this, true);
        avatarImage = (BaseSimpleDraweeView) findViewById(R.id.user_avatar_img);
        vipTagView = (ImageView) findViewById(R.id.user_avatar_tag_img);
    }

    public void showSmallVipTag() {
        vipTagView.setImageResource(R.drawable.user_vip_tag_small);
    }

    public void setUserVipScaleType(int type) {
        if (type == SCALE_BIG) {
            vipTagView.setImageResource(R.drawable.user_vip_tag_big);
        } else if (type == SCALE_MIDDLE) {
            vipTagView.setImageResource(R.drawable.user_vip_tag_middle);
        } else {
            vipTagView.setImageResource(R.drawable.user_vip_tag_small);
        }
    }

    /**
     * Taps are enabled only when uid is positive and avatar is non-blank. Otherwise the listener
     * is removed and the image and tag are left as they were; for example, uid 0 with any avatar
     * gives a view that ignores taps.
     */
    public void setUserAvatar(int uid, String avatar, boolean showVipTag) {
        if (uid > 0 && !StringUtils2.isBlank(avatar)) {
            setTag(uid);
            ImageUtils.displayImage(avatar, avatarImage);
            setOnClickListener(clickListener);
        } else {
            setOnClickListener(null);
        }
        if (showVipTag) {
            vipTagView.setVisibility(VISIBLE);
        } else {
            vipTagView.setVisibility(GONE);
        }
        showSmallVipTag();
    }

    public void setUser(User user) {
        // A null user is ignored; the vip flag decides whether the badge is visible.
        if (user != null) {
            setUserAvatar(user.main_account, user.avatar, user.vip);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // the uid is stored as the view's tag in setUserAvatar
            Object tag = v.getTag();
            // A missing or non-Integer tag counts as uid 0 and opens nothing.
            int uid = tag instanceof Integer ? (Integer) tag : 0;
            if (uid > 0 && getContext() != null) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, uid);
                getContext().startActivity(intent);
            }
        }
    };
}
