/*
 * RecyclerView row for a user. It shows the avatar, a VIP tag, the name, optional highlight text
 * and a gender icon, plus a right-hand button whose meaning depends on the viewType given at
 * creation. With viewType 1 the button is a follow toggle driven by userVO.followed; with any
 * other value it shows an invite state driven by userVO.subscribed, and viewType 2 also swaps the
 * button icon at construction. bind records the adapter position, and both the row tap and the
 * button tap report that stored position to the ItemActionListener.
 */
package com.jalrarex.chufaba.common.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class UserListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Fixed per holder and chosen at create time; bind reads it on every call to choose between
     * the follow and invite button styles.
     */
    private final int viewType;
    private BaseSimpleDraweeView avatar;

    private ImageView vipTag;
    private TextView nameText, descText;
    private ImageView genderIcon;
    private View followLayout;
    private ImageView followImage;
    private TextView followText;

    /**
     * Position from the last bind, passed back in click callbacks rather than looked up at click
     * time.
     */
    private int position;

    private final ItemActionListener listener;

    public static UserListItemViewHolder create(Context context, ViewGroup parent,
                                                ItemActionListener listener, int viewType) {
        // Inflates against the parent for layout params but with attachToRoot false, because
        // RecyclerView attaches item views itself.
        return new UserListItemViewHolder(LayoutInflater
                .from(context)
                .inflate(R.layout.user_list_item_layout, parent, false), listener, viewType);
    }

    private UserListItemViewHolder(View itemView, ItemActionListener listener, int viewType) {
        super(itemView);

        this.listener = listener;
        this.viewType = viewType;

        // The whole row and the button both use this holder as their listener; onClick tells them
        // apart by view id.
        itemView.setOnClickListener(this);

        avatar = (BaseSimpleDraweeView) itemView.findViewById(R.id.following_item_avatar);
        vipTag = (ImageView) itemView.findViewById(R.id.user_list_item_vip_tag);
        nameText = (TextView) itemView.findViewById(R.id.following_item_name);
        descText = (TextView) itemView.findViewById(R.id.following_item_user_desc);
        genderIcon = (ImageView) itemView.findViewById(R.id.following_item_gender);
        followLayout = itemView.findViewById(R.id.following_item_follow_layout);
        followLayout.setOnClickListener(this);
        followImage = (ImageView) itemView.findViewById(R.id.following_item_follow_image);
        followText = (TextView) itemView.findViewById(R.id.following_item_follow_text);

        // viewType 2 shows the chat icon. bind's invite branch only changes this image's
        // visibility, so the icon stays for the holder's lifetime.
        if (this.viewType == 2)
            followImage.setImageResource(R.drawable.profile_chat);
    }

    public void bind(UserVO userVO, int position) {
        // A null user returns before anything is set, so the row keeps its previous contents and
        // stored position.
        if (userVO == null) return;

        this.position = position;

        ImageUtils.displayAvatar(userVO.avatar, avatar);
        vipTag.setVisibility(userVO.vip ? View.VISIBLE : View.GONE);
        nameText.setText(userVO.name);


        if (StringUtils2.isBlank(userVO.getHighlights())) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(userVO.getHighlights());
        }
        // gender 2 shows the female icon, 1 shows the male icon, and any other value hides the
        // icon.
        if (userVO.gender == 2) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(R.drawable.female);
        } else if (userVO.gender == 1) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(R.drawable.male);
        } else
            genderIcon.setVisibility(View.GONE);

        if (viewType == 1) {
            if (userVO.followed) {
                followLayout.setBackgroundResource(R.drawable.shape_green_solid);
                followText.setTextColor(followText.getContext().getResources().getColor(R.color.common_white));
                followText.setText("已关注");
                followImage.setImageResource(R.drawable.followed);
            } else {
                followLayout.setBackgroundResource(R.drawable.shape_green_border_white_solid);
                followText.setTextColor(followText.getContext().getResources().getColor(R.color.common_green));
                followText.setText("关注");
                followImage.setImageResource(R.drawable.follow);
            }
        } else {
            // subscribed 1 shows a pending state and 2 an already-joined state, both hiding the
            // icon. Any other value shows the invite prompt with the icon visible again, which
            // matters because a recycled holder may have hidden it.
            if (userVO.subscribed == 1) {
                // 等待接受
                followText.setText("等待接受…");
                followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.common_green));
                followImage.setVisibility(View.GONE);
                followLayout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg);
            } else if (userVO.subscribed == 2) {
                // 已同行
                followText.setText("同行中");
                followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.color_999999));
                followImage.setVisibility(View.GONE);
                followLayout.setBackgroundResource(R.drawable.invite_partner_joined_bg);
            } else {
                // 邀请
                followText.setText("邀请");
                followText.setTextColor(DisplayUtil.getCachedColor(followText.getContext().getResources(), R.color.common_green));
                followImage.setVisibility(View.VISIBLE);
                followLayout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any click not from the button layout comes from the row itself, since only those two
        // views use this listener.
        if (v.getId() == R.id.following_item_follow_layout) {
            if (listener != null) {
                listener.onFollowClick(position);
            }
        } else {
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    public interface ItemActionListener {
        void onItemClick(int position);

        void onFollowClick(int position);
    }
}
