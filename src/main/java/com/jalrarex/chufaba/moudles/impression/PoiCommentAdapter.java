/*
 * Adapter for a list of place comments, where each row shows the author, rating, text, date,
 * journal name, like and reply counts, topics and images. Row views are looked up once per
 * inflated row and kept in a holder, while each bind stores that row's data in view tags. The
 * click handlers are single instances shared by all rows, and they read those tags to learn which
 * comment or user was tapped. The avatar opens a profile, the journal name opens the journal,
 * report opens a reused dialog, the useful and reply counts go to the item state listener, and
 * follow calls the user API after a login check.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.ItemStateListener;
import com.jalrarex.chufaba.common.dialog.ImpressionReportDialog;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.List;

public class PoiCommentAdapter extends BaseAdapter {
    private Context context;
    private List<PoiCommentVO> comments;
    /**
     * Created on the first report tap and reused afterwards, with its note and reporter ids
     * replaced each time.
     */
    private ImpressionReportDialog replyDialog;

    /**
     * Prepended to the rating label only for positive ratings.
     */
    private static String countPrefix = "";

    /**
     * May stay null, and then taps on the useful and reply counts do nothing. It is read at tap
     * time, so setting it later still applies to rows already shown.
     */
    private ItemStateListener actionListener;

    /**
     * Attached to a row's image group only when not null.
     */
    private ImageGroupView.ImageClickCallback imageClickListener;

    public PoiCommentAdapter(Context context, List<PoiCommentVO> comments,
                             ImageGroupView.ImageClickCallback imageClickListener) {
        this.context = context;
        this.comments = comments;
        this.imageClickListener = imageClickListener;
    }

    @Override
    public int getCount() {
        return comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when no list was given.
        return comments != null ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiCommentViewHolder holder;
        // Listeners are attached only here, once per inflated view. This works because each
        // listener is shared and finds its row through the tags set on every bind below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.impression_all_list_item, null);
            holder = new PoiCommentViewHolder();
            holder.avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.impression_all_item_avatar);
            holder.avatar.setOnClickListener(avatarClickListener);
            holder.vipTag = (ImageView) convertView.findViewById(R.id.impression_all_item_avatar_vip_tag);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.impression_all_item_rating);
            holder.nameText = (TextView) convertView.findViewById(R.id.impression_all_item_name);
            holder.ratingText = (TextView) convertView.findViewById(R.id.impression_all_item_rating_text);
            holder.commentText = (TextView) convertView.findViewById(R.id.impression_all_item_comment);
            holder.dateText = (TextView) convertView.findViewById(R.id.impression_all_item_date);

            holder.planNameText = (TextView) convertView.findViewById(R.id.impression_all_item_plan_name);
            holder.planNameText.setOnClickListener(journalClickListener);

            holder.usefulText = (TextView) convertView.findViewById(R.id.impression_all_item_useful_text);
            holder.usefulText.setOnClickListener(usefulClickListener);

            holder.commentCountText = (TextView) convertView.findViewById(R.id.impression_all_item_comment_text);
            holder.commentCountText.setOnClickListener(commentClickListener);

            holder.reportText = (TextView) convertView.findViewById(R.id.impression_all_item_report_text);
            holder.reportText.setOnClickListener(replyClickListener);

            holder.imageGroup = (ImageGroupView) convertView.findViewById(R.id.impression_all_image_list_group);

            holder.topicList = (TopicListView) convertView.findViewById(R.id.pc_topics);

            holder.followButton = (TextView) convertView.findViewById(R.id.find_journal_follow_btn);

            convertView.setTag(holder);
        } else {
            holder = (PoiCommentViewHolder) convertView.getTag();
        }

        PoiCommentVO comment = comments.get(position);

        if (comment != null) {
            ImageUtil.displayAvatar(comment.avatar, holder.avatar);
            // The avatar listener acts only when this tag is an Integer.
            holder.avatar.setTag(comment.user_id);
            holder.ratingBar.setRating(comment.rating);
            holder.nameText.setText(comment.username);
            holder.vipTag.setVisibility(comment.vipUser ? View.VISIBLE : View.GONE);
            setCountText(holder.ratingText, comment.rating);

            // A followed author gets an empty button text and others get the follow label. The
            // comment itself goes in the tag so the follow handler can read and flip its followed
            // flag.
            if (comment.followed) {
                holder.followButton.setText("");
            } else {
                holder.followButton.setText("关注");
            }
            holder.followButton.setTag(comment);
            holder.followButton.setOnClickListener(followClickListener);

            if (!StringUtils2.isBlank(comment.desc)) {
                holder.commentText.setVisibility(View.VISIBLE);
                holder.commentText.setText(comment.desc);
            } else {
                holder.commentText.setVisibility(View.GONE);
            }

            // Reformatted from the "yyyy-MM-dd HH:mm:ss" pattern to "yyyy.MM.dd". A blank result
            // clears the date text, and a blank created_at leaves the text as it was.
            if (!StringUtils2.isBlank(comment.created_at)) {
                String date = CommonUtils.reformatDate(comment.created_at, "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd");
                if (!StringUtils2.isBlank(date)) {
                    holder.dateText.setText(date);
                } else {
                    holder.dateText.setText("");
                }
            }

            if (!StringUtils2.isBlank(comment.plan_name)) {
                holder.planNameText.setText(comment.plan_name);
            } else {
                holder.planNameText.setText("");
            }
            // The journal handler opens a journal only when this tag is not null.
            holder.planNameText.setTag(comment.journalUrl);

            // Zero likes or replies show no number rather than "0".
            if (comment.likes > 0) {
                holder.usefulText.setText(String.valueOf(comment.likes));
            } else {
                holder.usefulText.setText("");
            }

            if (comment.liked) {
                holder.usefulText.setTextColor(context.getResources().getColor(R.color.common_green));
                holder.usefulText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.impression_usefull_checked, 0, 0, 0);
            } else {
                holder.usefulText.setTextColor(context.getResources().getColor(R.color.common_gray));
                holder.usefulText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.impression_usefull_unchecked, 0, 0, 0);
            }

            if (comment.comments > 0) {
                holder.commentCountText.setText(String.valueOf(comment.comments));
            } else {
                holder.commentCountText.setText("");
            }
            // Positions let the shared count handlers tell the listener which row was tapped; the
            // report handler reads the comment uuid through String.valueOf.
            holder.usefulText.setTag(position);
            holder.commentCountText.setTag(position);
            holder.reportText.setTag(comment.uuid);

            if (!StringUtils2.isBlank(comment.topics)) {
                holder.topicList.setVisibility(View.VISIBLE);
                holder.topicList.setData(comment.topics);
            } else {
                holder.topicList.setVisibility(View.GONE);
            }

            // images holds a JSON array of URL strings. A parse error is treated the same as an
            // empty list, and both clear the image group.
            if (!StringUtils2.isBlank(comment.images)) {
                List<String> imageUrls = null;
                try {
                    imageUrls = JSON.parseArray(comment.images, String.class);
                } catch (Exception e) {
                    imageUrls = null;
                }
                if (CommonUtils.isCollectionEmpty(imageUrls)) {
                    holder.imageGroup.setImages((List<String>) null);
                } else {
                    // The row position goes into the group's tag only together with the callback.
                    if (imageClickListener != null) {
                        holder.imageGroup.setTag(position);
                        holder.imageGroup.setImageClickCallback(imageClickListener);
                    }
                    holder.imageGroup.setImages(imageUrls);
                }
            } else {
                holder.imageGroup.setImages((List<String>) null);
            }
        }

        return convertView;
    }

    /**
     * Reuses one dialog and passes noteType on as the reporter id.
     */
    private void showReplyDialog(String noteId, int noteType) {
        if (replyDialog == null) {
            replyDialog = new ImpressionReportDialog(context);
        }
        replyDialog.setNoteId(noteId);
        replyDialog.setReporterId(noteType);
        replyDialog.show();
    }

    /**
     * 显示评分
     *
     * @param commentText
     * @param count
     */
    private void setCountText(TextView commentText, int count) {
        // Ratings of zero or less get the label alone; positive ones get countPrefix in front.
        if (count <= 0) {
            commentText.setText(CommonUtils.getRatingLabel(count));
        } else {
            commentText.setText(countPrefix + CommonUtils.getRatingLabel(count));
        }
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj == null || !(obj instanceof Integer)) {
                return;
            }

            // The user id comes from the tag set in getView and is passed to the profile screen.
            int uid = (Integer) obj;
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_UID, uid);
            context.startActivity(intent);
        }
    };


    private View.OnClickListener replyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String noteId = String.valueOf(v.getTag());

            // Falls back to 0 when no user is logged in; otherwise it uses the current user's
            // main_account.
            int noteType = 0;
            if (ChufabaApplication.getCurrentUser() != null) {
                noteType = ChufabaApplication.getCurrentUser().main_account;
            }

            showReplyDialog(noteId, noteType);

        }
    };

    private View.OnClickListener usefulClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                // The tag is the row position set in getView.
                int position = (Integer) v.getTag();
                actionListener.onItemStart(position);
            }
        }
    };
    private View.OnClickListener commentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                int position = (Integer) v.getTag();
                actionListener.onItemChange(position);
            }
        }
    };

    //关注用户相关
    private View.OnClickListener followClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // Without a logged-in user, only the login dialog opens. Its callbacks do nothing, so
            // after logging in the user has to tap follow again.
            if (ChufabaApplication.getCurrentUser() == null) {
                //用户未登录时
                LoginDialog.createWithCallback(context, null, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object callbackInParam) {

                    }

                    @Override
                    public void success(Object callbackInParam) {

                    }

                    @Override
                    public void cancel(Object callbackInParam) {

                    }
                });
            } else {
                //用户登录了
                final PoiCommentVO comment = (PoiCommentVO) v.getTag();
                // The followed flag picks unfollow or follow. On success the flag is flipped on
                // the same object the list holds, so later binds agree; on failure nothing
                // changes.
                if (comment.followed) {
                    //已经关注了，取消关注

                    UserApi.unfollowUser(context, comment.user_id, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object response) {
                            toggleFollow(statusCode, (String) response);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable e) {

                        }

                        public void toggleFollow(int statusCode, String response) {
                            // After unfollowing, the button goes back to the follow label.
                            comment.followed = !comment.followed;
                            v.setTag(comment);
                            ((TextView) v).setText("关注");
                        }
                    });
                } else {
                    //没有关注，添加关注
                    UserApi.followUser(context, comment.user_id, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object response) {
                            toggleFollow(statusCode, (String) response);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable e) {

                        }

                        public void toggleFollow(int statusCode, String response) {
                            // After following, the button text is cleared, matching how getView
                            // shows followed authors.
                            comment.followed = !comment.followed;
                            v.setTag(comment);
                            ((TextView) v).setText("");
                        }
                    });
                }

            }
        }
    };

    private View.OnClickListener journalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the journal URL to the journal screen under the "journal_url" extra.
            if (null != v.getTag()) {
                String url = (String) v.getTag();
                Intent intent = new Intent(context, JournalDetailActivity.class);
                intent.putExtra("journal_url", url);
                context.startActivity(intent);
            }
        }
    };

    /**
     * One per inflated row, stored as that row's tag.
     */
    class PoiCommentViewHolder {
        BaseSimpleDraweeView avatar;
        private ImageView vipTag;
        RatingBar ratingBar;
        TextView nameText, ratingText;
        TextView commentText;
        TextView dateText;

        TextView planNameText;

        TextView usefulText;
        TextView commentCountText;
        TextView reportText;

        TextView followButton;

        ImageGroupView imageGroup;
        TopicListView topicList;
    }

    /**
     * Taps on the useful and reply counts call onItemStart and onItemChange on this listener with
     * the row position.
     */
    public void setActionListener(ItemStateListener actionListener) {
        this.actionListener = actionListener;
    }
}
