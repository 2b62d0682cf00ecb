/*
 * Row view for a friend list that inflates a layout holding an avatar and a name, fixes its height
 * at 56 dp and lets callers fill it through setters that each handle blank input.
 */
package com.jalrarex.chufaba.moudles.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.chat.view.ChatAvatarView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class FriendItemView extends RelativeLayout {

    private ChatAvatarView avatarView;

    private TextView nameView;

    public FriendItemView(Context context) {
        // Instances created in code pass null attributes to the XML constructor.
        this(context, null);
    }

    public FriendItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.user_friend_item_layout, this, true);
        // Full width and a fixed 56 dp height, so callers need not supply layout params.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(56.0F)));
        bindViews();
    }

    private void bindViews() {
        avatarView = (ChatAvatarView) findViewById(R.id.friend_item_image_view);
        nameView = (TextView) findViewById(R.id.friend_item_name_view);
    }

    /**
     * A blank avatar leaves the current image unchanged.
     */
    public void setAvatar(String avatar) {
        if (avatarView != null && !StringUtils2.isBlank(avatar)) {
            avatarView.setAvatar(avatar);
        }
    }

    public void setAvatarList(List<String> avatarList) {
        if (avatarView != null) {
            avatarView.setAvatarList(avatarList);
        }
    }

    public void setName(String nickname) {
        // A blank name clears the text instead of being skipped, so no earlier name stays visible.
        if (!StringUtils2.isBlank(nickname)) {
            nameView.setText(nickname);
        } else {
            nameView.setText("");
        }
    }
}
