/*
 * Card that shows one discovery feed entry: a cover image, a title and subtitle laid over it, and,
 * for journal items only, the author's avatar with VIP and badge markers. setData(IFindItemVO)
 * picks one of three overloads by runtime type. Each overload sets the cover, title, subtitle,
 * title layout and the visibility of the avatar and badges, so a reused card does not keep these
 * from its previous item. Tapping the avatar opens ProfileActivity for the user id kept in the
 * avatar's tag.
 */
package com.jalrarex.chufaba.moudles.plan.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryAlbumVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.ImageUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

public class PlanDiscoveryView extends RelativeLayout {
    private Context context;

    private LinearLayout containerLayout;
    private BaseSimpleDraweeView coverImage;
    private TextView titleView;
    private TextView subTitleView;
    private BaseSimpleDraweeView avatarView;
    private ImageView avatarTagImage;
    private ImageView essenceImage;
    private ImageView specialImage;

    private IFindItemVO item;

    public PlanDiscoveryView(Context context) {
        this(context, null);
    }

    public PlanDiscoveryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Removes all margins from the cover; the cast requires the cover's params to be
     * RelativeLayout params.
     */
    public void resetCoverMargin() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) coverImage.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        coverImage.setLayoutParams(layoutParams);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.discovery_card_item_layout, this, true);

        coverImage = (BaseSimpleDraweeView) findViewById(R.id.discovery_card_item_bg);
        // Cover height is 16:9 of the screen width less 16 dp. With a 1080 px screen and 16 dp =
        // 48 px that is 1032 * 9 / 16 = 580 px. Multiplying before dividing keeps integer
        // precision. The container gets the same height so the text sits over the cover.
        int height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F)) * 9/16;
        ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
        layoutParams.height = height;
        coverImage.setLayoutParams(layoutParams);

        containerLayout = (LinearLayout) findViewById(R.id.discovery_card_container_layout);
        ViewGroup.LayoutParams params = containerLayout.getLayoutParams();
        params.height = height;
        containerLayout.setLayoutParams(params);

        titleView = (TextView) findViewById(R.id.discovery_card_item_title);
        subTitleView = (TextView) findViewById(R.id.discovery_card_item_highlights);

        avatarView = (BaseSimpleDraweeView) findViewById(R.id.discovery_card_item_avatar);
        avatarTagImage = (ImageView) findViewById(R.id.discovery_card_item_avatar_tag_img);
        essenceImage = (ImageView) findViewById(R.id.discovery_card_item_essence_image);
        specialImage = (ImageView) findViewById(R.id.discovery_card_item_special_image);
    }

    /**
     * An item of any other type is stored but leaves the display unchanged.
     */
    public void setData(IFindItemVO item) {
        this.item = item;
        if (item instanceof DiscoveryItemVO) {
            setData((DiscoveryItemVO) item);
        } else if (item instanceof DiscoveryAlbumVO) {
            setData((DiscoveryAlbumVO) item);
        } else if (item instanceof EventVO) {
            setData((EventVO) item);
        }
    }

    public void setData(DiscoveryAlbumVO item) {
        this.item = item;
        ImageUtil.displayImage(item.getImage(), coverImage);
        titleView.setText(String.valueOf(item.getTitle()));
        subTitleView.setText(formatText(item.getSubTitle()));
        // Albums always use the two-line layout with the subtitle shown.
        setTitleSingleLine(false);

        hideAvatar();
        essenceImage.setVisibility(GONE);
        specialImage.setVisibility(GONE);
    }

    private void hideAvatar() {
        avatarView.setVisibility(GONE);
        avatarTagImage.setVisibility(GONE);
    }

    public void setData(DiscoveryItemVO item) {
        this.item = item;
        ImageUtil.displayImage(item.getImage(), coverImage);
        titleView.setText(String.valueOf(item.getTitle()));
        if (item.getType() == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
            // Journals show their destination list as the subtitle, or an empty subtitle when it
            // is blank.
            String destinations = replaceSeparator(item.destinations);
            if (!StringUtils2.isBlank(destinations)) {
                subTitleView.setText(formatText(destinations));
            } else {
                subTitleView.setText("");
            }

            avatarView.setVisibility(VISIBLE);
            ImageUtil.displayImage(item.avatar, avatarView);
            // The user id is stored as the avatar's tag and read back by avatarClickListener.
            avatarView.setTag(item.user_id);
            avatarView.setOnClickListener(avatarClickListener);
            if (item.vip) {
                avatarTagImage.setVisibility(VISIBLE);
            } else {
                avatarTagImage.setVisibility(GONE);
            }
            // journalHot is read as bit flags: bit 1 shows the essence badge and bit 2 the special
            // badge, so 3 shows both and 2 only the special one.
            if ((item.journalHot & 1) > 0) {
                essenceImage.setVisibility(View.VISIBLE);
            } else {
                essenceImage.setVisibility(GONE);
            }
            if ((item.journalHot & 2) > 0) {
                specialImage.setVisibility(View.VISIBLE);
            } else {
                specialImage.setVisibility(GONE);
            }
        } else {
            subTitleView.setText(String.valueOf(formatText(item.getSubTitle())));
            hideAvatar();
            essenceImage.setVisibility(GONE);
            specialImage.setVisibility(GONE);
        }
        setTitleSingleLine(false);
    }

    public void setData(EventVO item) {
        this.item = item;
        ImageUtil.displayImage(item.getImage(), coverImage);
        titleView.setText(String.valueOf(item.getTitle()));
        // With a non-blank subtitle the title sits above it; otherwise the subtitle is hidden and
        // the title fills the card height, centred.
        String subtitle = String.valueOf(formatText(item.getSubTitle()));
        if (!StringUtils2.isBlank(subtitle)) {
            subTitleView.setText(subtitle);
            setTitleSingleLine(false);
        } else {
            subTitleView.setText("");
            setTitleSingleLine(true);
        }
        hideAvatar();
        essenceImage.setVisibility(GONE);
        specialImage.setVisibility(GONE);
    }

    /**
     * true makes the title fill the container's height centred both ways and hides the subtitle.
     * false lets the title wrap its content, centred horizontally above a visible subtitle. Both
     * use 16 dp side margins and replace any earlier title params.
     */
    private void setTitleSingleLine(boolean single) {
        if (single) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.setMargins(DisplayUtil.dpToPx(16.0F), 0, DisplayUtil.dpToPx(16.0F), 0);
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.CENTER);

            subTitleView.setVisibility(GONE);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(DisplayUtil.dpToPx(16.0F), 0, DisplayUtil.dpToPx(16.0F), 0);
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);

            subTitleView.setVisibility(VISIBLE);
        }
    }

    private String formatText(String text) {
        return CommonUtils.decorateTitle(text);
    }

    private String replaceSeparator(String text) {
        // Null or blank text gives ""; otherwise each ideographic comma (U+3001) becomes a spaced
        // middle dot, so "A、B" becomes "A · B".
        return StringUtils2.isBlank(text) ? "" : text.replaceAll("\u3001", " \u00b7 ");
    }

    /**
     * 点击事件监听
     */
    private OnClickListener avatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is parsed as an int; only positive ids open the profile screen.
            int uuid = Integer.valueOf(v.getTag().toString());
            if (uuid > 0) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, uuid);
                getContext().startActivity(intent);
            }
        }
    };
}
