/*
 * Renders one comment as a card and turns taps on its parts into navigation or network requests.
 * initView inflates the layout, finds the child views and attaches listeners once. setData then
 * fills the views from a PoiCommentVO and stores that object, or parts of it, as view tags. The
 * listeners read their data back from those tags, so they depend on setData having run. Like and
 * unlike results are not drawn here; they are announced through a local broadcast.
 */
package com.jalrarex.chufaba.common.view.poicomment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class PoiCommentHotCardView extends RelativeLayout {
    private TextView userNameText;
    private BaseSimpleDraweeView avatar;
    private ImageView vipTag;
    private BaseSimpleDraweeView pictureView;
    private TextView pictureCount;
    private RatingBar ratingBar;
    private TextView ratingLevelText;
    private TextView descText;
    private ImageView likeImage;
    private LinearLayout likeLayout;
    private TextView likeText;
    private TextView commentText;
    private TopicListView topicList;
    private TextView followButton;
    /**
     * Used to start activities, to send the like requests and to get the broadcast manager.
     */
    private Context context;

    public PoiCommentHotCardView(Context context) {
        this(context, null);
    }

    public PoiCommentHotCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Full parent width with wrap-content height, so the card's height comes from its
        // contents.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initView();
    }

    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.poi_comment_hot_card_view, this, true);
        userNameText = (TextView) findViewById(R.id.user_name_text);
        avatar = (BaseSimpleDraweeView) findViewById(R.id.post_user_avatar);
        vipTag = (ImageView) findViewById(R.id.post_user_avatar_tag);
        avatar.setOnClickListener(profileClickListener);
        pictureView = (BaseSimpleDraweeView) findViewById(R.id.picture_show);
        pictureCount = (TextView) findViewById(R.id.picture_count);
        ViewGroup.LayoutParams params = pictureView.getLayoutParams();
        // Picture height is four fifths of the screen width minus 32 dp. On a 1080 px screen at 3x
        // density this gives (1080 - 96) * 4 / 5 = 787 px, because integer division drops the
        // fraction.
        params.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32)) * 4 / 5;
        pictureView.setLayoutParams(params);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingLevelText = (TextView) findViewById(R.id.rating_level_text);
        descText = (TextView) findViewById(R.id.desc);
        likeLayout = (LinearLayout) findViewById(R.id.like_layout);
        likeLayout.setOnClickListener(likeClickListener);
        likeImage = (ImageView) findViewById(R.id.like_image);
        likeText = (TextView) findViewById(R.id.like_text);
        commentText = (TextView) findViewById(R.id.comment_text);
        commentText.setOnClickListener(commentClickListener);
        topicList = (TopicListView) findViewById(R.id.poi_comment_topic);
        followButton = (TextView) findViewById(R.id.find_journal_follow_btn);
        followButton.setOnClickListener(followClickListener);
        // Taps on the card body open the detail screen. Child views that have their own listeners
        // handle their own taps.
        setOnClickListener(cardClickListener);
    }

    /**
     * A null argument leaves whatever the card showed before.
     */
    public void setData(PoiCommentVO poiCommentVO) {
        if (poiCommentVO != null) {
            // cardClickListener and followClickListener both read this card-level tag back as the
            // comment.
            this.setTag(poiCommentVO);
            userNameText.setText(poiCommentVO.getUserName());
            // The user id is stored as a tag; profileClickListener later parses its string form as
            // an int.
            avatar.setTag(poiCommentVO.user_id);
            ImageUtils.displayAvatar(poiCommentVO.avatar, avatar);

            if (poiCommentVO.vipUser) {
                vipTag.setVisibility(VISIBLE);
            } else {
                vipTag.setVisibility(GONE);
            }

            List<String> images = poiCommentVO.getImages();
            if (CommonUtils.isCollectionEmpty(images)) {
                // With no images, the category's default picture is shown and the count badge is
                // hidden.
                CommonUtils.setCategoryDefaultImage(pictureView, poiCommentVO.poi_category);
                pictureCount.setVisibility(GONE);
            } else {
                pictureView.setVisibility(VISIBLE);
                // image_index chooses which image to show. The badge shows the total count
                // followed by P, so five images give 5P.
                ImageUtils.displayImage(images.get(poiCommentVO.image_index), pictureView);
                pictureCount.setVisibility(VISIBLE);
                pictureCount.setText(images.size() + "P");
            }

            ratingBar.setRating(poiCommentVO.rating);

            // A rating above zero gets a prefix plus the label from CommonUtils.getRatingLabel.
            // Zero or below shows a fixed fallback text.
            if (poiCommentVO.rating > 0) {
                ratingLevelText.setText("觉得" + CommonUtils.getRatingLabel(poiCommentVO.rating));
            } else {
                ratingLevelText.setText("暂未评星");
            }

            if (StringUtils2.isBlank(poiCommentVO.desc)) {
                // Whitespace-only descriptions are shown as empty instead of as their blank
                // characters.
                descText.setText("");
            } else {
                descText.setText(poiCommentVO.desc);
            }

            // The button text follows the followed flag in both cases.
            if (poiCommentVO.followed) {
                followButton.setText("取消关注");
            } else {
                followButton.setText("关注");
            }
            // followClickListener unboxes this Boolean tag to choose between follow and unfollow,
            // and its callbacks overwrite it on success.
            followButton.setTag(poiCommentVO.followed);

            likeLayout.setTag(poiCommentVO);
            if (poiCommentVO.liked) {
                likeImage.setImageResource(R.drawable.impression_usefull_checked);
            } else {
                likeImage.setImageResource(R.drawable.pc_card_unlike);
            }
            // Counts above 99 show as 99+, and zero or less shows nothing. For example, 42 shows
            // 42 and 150 shows 99+. The comment count below follows the same rule.
            if (poiCommentVO.likes > 0) {
                String countStr = poiCommentVO.likes + "";
                if (poiCommentVO.likes > 99) {
                    countStr = "99+";
                }
                likeText.setText(countStr);
            } else {
                likeText.setText("");
            }
            commentText.setTag(poiCommentVO);
            if (poiCommentVO.comments > 0) {
                String countStr = poiCommentVO.comments + "";
                if (poiCommentVO.comments > 99) {
                    countStr = "99+";
                }
                commentText.setText(countStr);
            } else {
                commentText.setText("");
            }
            // When there are topics, the description drops from 4 lines to 3 to make room for the
            // topic list.
            if (poiCommentVO.topic.length() > 0) {
                descText.setLines(3);
                topicList.setVisibility(VISIBLE);
                topicList.setData(poiCommentVO.topic);
            } else {
                topicList.setVisibility(GONE);
                descText.setLines(4);
            }
        }
    }

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the user id. A missing or blank tag makes the tap do nothing.
            if (view.getTag() != null && !StringUtils2.isBlank(view.getTag().toString())) {
                int uid = Integer.valueOf(view.getTag().toString());
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UID, uid);
                context.startActivity(intent);
            }
        }
    };

    private OnClickListener commentClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the same detail screen as a card tap, plus the extra that asks it to start on
            // adding a comment.
            if (v.getTag() != null && v.getTag() instanceof PoiCommentVO) {
                PoiCommentVO data = (PoiCommentVO) v.getTag();
                Intent intent = new Intent(context, ImpressionDetailActivity.class);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT, data);
                intent.putExtra(BroadcastActions.pcLikeChangedAction, true);
                intent.putExtra(PcCommentActivity.EXTRA_ADD_COMMENT, true);
                context.startActivity(intent);
            }
        }
    };

    private OnClickListener cardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the card itself here, and setData set its tag to the comment.
            if (v.getTag() != null && v.getTag() instanceof PoiCommentVO) {
                PoiCommentVO data = (PoiCommentVO) v.getTag();

                Intent intent = new Intent(context, ImpressionDetailActivity.class);
                intent.putExtra(BroadcastActions.pcLikeChangedAction, true);
                intent.putExtra(PcCommentActivity.EXTRA_COMMENT, data);
                context.startActivity(intent);
            }
        }
    };

    private OnClickListener followClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // A signed-out user gets a login dialog whose callbacks are all empty, so nothing here
            // resumes the follow after login.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.createWithCallback(getContext(), null, new LoginDialog.LoginCallback() {
                    @Override
                    public void start(Object o) {

                    }

                    @Override
                    public void success(Object o) {

                    }

                    @Override
                    public void cancel(Object o) {

                    }
                });
            } else {
                // The button's Boolean tag chooses the direction, and the card's tag supplies the
                // user id.
                boolean followed = (boolean) v.getTag();
                PoiCommentVO tag = (PoiCommentVO) getTag();
                if (followed) {
                    UserApi.unfollowUser(getContext(), tag.user_id, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            onFollowResult(code, (String) data);
                        }

                        @Override
                        public void onFailure(int code, Throwable error) {

                        }

                        public void onFollowResult(int statusCode, String resp) {
                            // On success the tag and text flip, so the next tap sends the opposite
                            // request. On failure both stay unchanged.
                            v.setTag(false);
                            ((TextView) v).setText("关注Ta");
                        }
                    });
                } else {
                    UserApi.followUser(getContext(), tag.user_id, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            onFollowResult(code, (String) data);
                        }

                        @Override
                        public void onFailure(int code, Throwable error) {

                        }

                        public void onFollowResult(int statusCode, String resp) {
                            // Mirror of the unfollow case: marks the user as followed and sets the
                            // same text that setData uses for a followed user.
                            v.setTag(true);
                            ((TextView) v).setText("取消关注");
                        }
                    });
                }

            }
        }
    };

    private OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A signed-out user only sees the login dialog.
            if (ChufabaApplication.getCurrentUser() == null) {
                LoginDialog.create(getContext());
            } else {
                // The like area's tag is the comment set in setData; without it the tap is
                // ignored.
                if (v.getTag() == null || !(v.getTag() instanceof PoiCommentVO)) {
                    return;
                }
                PoiCommentVO pcData = (PoiCommentVO) v.getTag();

                // The liked flag only chooses like or unlike. This view does not change the flag,
                // icon or count itself.
                if (pcData.liked) {
                    // The comment uuid is the callback's tag and comes back as pc_uuid, so
                    // receivers know which comment changed.
                    PoiCommentApi.unlikePoiComment(PoiCommentHotCardView.this.context, pcData.uuid, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, String>(pcData.uuid) {
                        @Override
                        public void onTaggedSuccess(String pc_uuid, int code, Integer data) {
                            // On success, posts a local broadcast on pcLikeChangedAction with the
                            // uuid, the new like state and the count from the response. Failures
                            // are ignored.
                            if (PoiCommentHotCardView.this.context != null) {
                                android.support.v4.content.LocalBroadcastManager.getInstance(PoiCommentHotCardView.this.context)
                                        .sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction)
                                                .putExtra("pc_uuid", pc_uuid)
                                                .putExtra("like", false)
                                                .putExtra("count", data));
                            }
                        }

                        @Override
                        public void onTaggedFailure(String tag, int code, Throwable error) {
                        }
                    });
                } else {
                    PoiCommentApi.likePoiComment(PoiCommentHotCardView.this.context, pcData.uuid, ChufabaApplication.getCurrentUser().auth_token, new TaggedResultCallback<Integer, String>(pcData.uuid) {
                        @Override
                        public void onTaggedSuccess(String pc_uuid, int code, Integer data) {
                            // Same broadcast as the unlike case, with like set to true.
                            if (PoiCommentHotCardView.this.context != null) {
                                android.support.v4.content.LocalBroadcastManager.getInstance(PoiCommentHotCardView.this.context)
                                        .sendBroadcast(new Intent(BroadcastActions.pcLikeChangedAction)
                                                .putExtra("pc_uuid", pc_uuid)
                                                .putExtra("like", true)
                                                .putExtra("count", data));
                            }
                        }

                        @Override
                        public void onTaggedFailure(String tag, int code, Throwable error) {
                        }
                    });
                }
            }
        }
    };

}
