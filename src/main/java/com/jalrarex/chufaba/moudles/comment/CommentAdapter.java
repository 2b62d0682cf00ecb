/*
 * Each row is built once per inflated view and then reused: getView fills a ViewHolder on first
 * inflation and later only rebinds it from the CommentVO at that position. Per-row data travels in
 * view tags: the author id on the avatar and name, the replied-to id on the second name, and the
 * whole comment on the button. Two listeners shared by all rows read those tags at click time,
 * either opening ProfileActivity or calling OnCommentActionListener. The current user's
 * main_account is compared with from_id twice: once to label the button and again when it is
 * clicked.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

/**
 * Rows of CommentAllFragment: avatar, author, the replied-to user, text and time. The button on a
 * row replies to it, or deletes it when the current user wrote it. Reads the owner's list
 * directly, so the owner calls notifyDataSetChanged after changing it.
 */
public class CommentAdapter extends BaseAdapter {

    private Context context;
    private String commentUrl;
    private List<CommentVO> comments;
    /**
     * May stay null; reply and delete clicks are then ignored, while profile clicks still work.
     */
    private OnCommentActionListener listener;

    public CommentAdapter(Context context, String commentUrl, List<CommentVO> comments) {
        this.context = context;
        this.commentUrl = commentUrl;
        this.comments = comments;
    }

    public void setListener(OnCommentActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return comments != null ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the owner inserts or removes a comment
        // above a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_all_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatarView = (BaseSimpleDraweeView) convertView.findViewById(R.id.comment_all_item_avatar);
            holder.vipTag = convertView.findViewById(R.id.user_vip_tag);
            holder.fromNameView = (TextView) convertView.findViewById(R.id.comment_all_item_from_user_name);
            holder.replyToLayout = convertView.findViewById(R.id.comment_all_item_reply_to);
            holder.toNameView = (TextView) convertView.findViewById(R.id.comment_all_item_to_user_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.expandable_text);
            holder.timeView = (TextView) convertView.findViewById(R.id.comment_all_item_time);
            holder.replyButton = (TextView) convertView.findViewById(R.id.comment_all_item_reply_btn);
            // Hidden once per inflated view, and recycled rows keep it hidden.
            convertView.findViewById(R.id.expand_collapse).setVisibility(View.GONE);
            // Listeners are attached only at inflation. They take the row's data from the tags set
            // on each bind, so a recycled view always acts on the comment it currently shows.
            holder.avatarView.setOnClickListener(userClickListener);
            holder.fromNameView.setOnClickListener(userClickListener);
            holder.toNameView.setOnClickListener(userClickListener);
            holder.replyButton.setOnClickListener(replyClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentVO comment = comments.get(position);
        if (comment != null) {
            ImageUtils.displayAvatar(comment.from_avatar, holder.avatarView);
            holder.avatarView.setTag(comment.from_id);
            holder.vipTag.setVisibility(comment.vipUser ? View.VISIBLE : View.GONE);
            holder.fromNameView.setText(comment.from_name);
            holder.fromNameView.setTag(comment.from_id);
            // The reply-to line needs both a non-zero to_id and a non-blank to_name. For example,
            // to_id 0, or a name of only spaces, hides it.
            if (comment.to_id != 0 && !StringUtils2.isBlank(comment.to_name)) {
                holder.replyToLayout.setVisibility(View.VISIBLE);
                holder.toNameView.setText(comment.to_name);
                holder.toNameView.setTag(comment.to_id);
            } else {
                // The line must be hidden explicitly, because a recycled view may still show the
                // previous row's reply-to line.
                holder.replyToLayout.setVisibility(View.GONE);
            }
            holder.contentView.setText(comment.content);
            String time = StringUtils2.formatDateString(comment.time);
            // When formatDateString returns null, the raw time string is shown as it is.
            holder.timeView.setText(time != null ? time : comment.time);
            // The current user's own comments get a delete button instead of reply.
            if (ChufabaApplication.getCurrentUser() != null
                    && ChufabaApplication.getCurrentUser().main_account == comment.from_id) {
                holder.replyButton.setText("删除");
            } else {
                holder.replyButton.setText("回复");
            }
            // The button carries the whole comment, because a reply needs more than its id.
            holder.replyButton.setTag(comment);
        }
        return convertView;
    }

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags that are not Integer, and id 0, open nothing.
            if (v.getTag() instanceof Integer && (Integer) v.getTag() != 0) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, (Integer) v.getTag());
                context.startActivity(intent);
            }
        }
    };

    private View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null || !(v.getTag() instanceof CommentVO)) {
                return;
            }
            CommentVO comment = (CommentVO) v.getTag();
            // Ownership is checked again at click time by the same rule that chose the label. The
            // owner's comment only passes its id to the delete action.
            if (ChufabaApplication.getCurrentUser() != null
                    && ChufabaApplication.getCurrentUser().main_account == comment.from_id) {
                listener.onDeleteComment(comment.id);
            } else {
                listener.onReplyComment(comment);
            }
        }
    };

    static class ViewHolder {
        BaseSimpleDraweeView avatarView;
        View vipTag;
        TextView fromNameView;
        View replyToLayout;
        TextView toNameView;
        TextView contentView;
        TextView timeView;
        TextView replyButton;
    }

    public interface OnCommentActionListener {
        void onReplyComment(CommentVO commentVO);

        void onDeleteComment(int commentId);
    }
}
