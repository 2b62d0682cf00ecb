/*
 * Single comment row showing the author's avatar and name, an optional reply target, the comment
 * text, an elapsed-time label and a link to the place the comment is about. setData fills every
 * part from a CommentVO and stores ids or urls as view tags. Two shared click listeners read those
 * tags to open a user's profile or the place's impression screen. Missing values clear or hide
 * their view rather than leave old text behind, so one row can be refilled with another comment.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.ExpandableTextView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class NewCommentView extends LinearLayout {

    private TextView name;
    private TextView replyTo;
    private TextView toUserName;
    private ExpandableTextView content;
    private TextView time;
    private TextView locationName;
    private BaseSimpleDraweeView avatar;
    private Context context;

    public NewCommentView(Context context) {
        super(context, null);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.comment_new_layout_item, this, true);
        initViews();
    }

    public NewCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.comment_new_layout_item, this, true);
        initViews();
    }

    /**
     * These lookups must run after the inflate call in the constructors, since the ids exist only
     * once the item layout is attached to this view.
     */
    private void initViews() {
        avatar = (BaseSimpleDraweeView)findViewById(R.id.comment_newest_avatar);
        name = (TextView) findViewById(R.id.comment_newest_name);
        replyTo = (TextView) findViewById(R.id.comment_newest_reply_to);
        toUserName = (TextView) findViewById(R.id.comment_newest_to_user_name);
        content = (ExpandableTextView) findViewById(R.id.comment_newest_content);
        time = (TextView) findViewById(R.id.comment_newest_content_time);
        locationName = (TextView) findViewById(R.id.comment_newest_location_name);
        name = (TextView) findViewById(R.id.comment_newest_name);
        name = (TextView) findViewById(R.id.comment_newest_name);

        // set layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A null comment leaves the row untouched. The avatar always gets from_id as its tag, so
     * tapping it opens a profile only when that value ends up boxed as an Integer.
     */
    public void setData(CommentVO data) {
        if (data != null) {
            ImageUtils.displayAvatar(data.from_avatar, avatar);
            avatar.setTag(data.from_id);
            avatar.setOnClickListener(userClickListener);
            // Without a reply target, the colon follows the author: "A:". With one, it follows the
            // target: "A reply B:". A blank author name clears the name view.
            if (!StringUtils2.isBlank(data.from_name) && StringUtils2.isBlank(data.to_name)) {
                name.setText(data.from_name + ":");
                name.setTag(data.from_id);
                name.setOnClickListener(userClickListener);
            } else {
                if (!StringUtils2.isBlank(data.from_name)) {
                    name.setText(data.from_name);
                    name.setTag(data.from_id);
                    name.setOnClickListener(userClickListener);
                } else {
                    name.setText("");
                    name.setTag(null);
                    name.setOnClickListener(null);
                }
            }

            // The reply label and the target name always share one visibility. When hidden, the
            // target's tag and listener are left as they were, but a GONE view takes no taps.
            if (!StringUtils2.isBlank(data.to_name)) {
                toUserName.setText(data.to_name + ":");
                toUserName.setTag(data.to_id);
                toUserName.setOnClickListener(userClickListener);
                toUserName.setVisibility(View.VISIBLE);
                replyTo.setVisibility(View.VISIBLE);
            } else {
                toUserName.setVisibility(View.GONE);
                replyTo.setVisibility(View.GONE);
            }

            // An elapsed-time text that comes back blank clears the label, so a reused row never
            // shows an older comment's time.
            String timeElapsed = StringUtils2.formatDateString(data.time);
            if (!StringUtils2.isBlank(timeElapsed)) {
                time.setText(timeElapsed);
            } else {
                time.setText("");
            }

            // The url tag is set even when no place name is shown, but the listener is then
            // removed, so the tag cannot be tapped. The local place name is preferred, with the
            // English name as fallback, and each gets the same suffix.
            locationName.setTag(data.poi_comment_url);
            if (!StringUtils2.isBlank(data.location_name)) {
                locationName.setText(data.location_name + "的印象");
                locationName.setOnClickListener(locationClickListener);
            } else if (!StringUtils2.isBlank(data.location_name_en)) {
                locationName.setText(data.location_name_en + "的印象");
                locationName.setOnClickListener(locationClickListener);
            } else {
                locationName.setText("");
                locationName.setOnClickListener(null);
            }

            // Content is trimmed of surrounding whitespace before display, and blank content
            // clears the text.
            if (!StringUtils2.isBlank(data.content)) {
                content.setText(data.content.trim());
            } else {
                content.setText("");
            }
        }
    }


    /**
     * Opens the impression screen only for a non-blank url tag, sending it under the extra key
     * defined by PcCommentActivity.
     */
    private OnClickListener locationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            String commentUrl = tag == null ? null : tag.toString();
            if (!StringUtils2.isBlank(commentUrl)) {
                Intent intent = new Intent(context, ImpressionDetailActivity.class);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT_URL, commentUrl);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Only an Integer tag opens a profile, so a null, cleared or other-typed tag makes the tap do
     * nothing.
     */
    private OnClickListener userClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Integer) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, ((Integer) tag).intValue());
                context.startActivity(intent);
            }
        }
    };

}
