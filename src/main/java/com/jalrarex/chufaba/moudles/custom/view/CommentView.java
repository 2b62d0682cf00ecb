/*
 * Fills in the views for a single travel-route appraisal, either by binding an existing list row
 * through a RecyclerViewHolder (initCommentData) or by inflating a standalone home card
 * (createCommentView). Both paths read the same HomeDataBean.RecommendedAppraisesBean, map its
 * star scores to text labels, and build rows for images, tags and sub-scores. The list path
 * truncates long texts through setCommentText, which waits for layout and then appends a tappable
 * suffix. Expand state is stored on the bean, so a recycled row that is bound again stays
 * expanded. Sizes, colours, drawables and layout params live in static fields and are filled in on
 * the first call of each entry point, guarded by separate flags.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.moudles.custom.activity.HomeCommentListActivity;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.utils.DateTimeUtils;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentView {

    private static final int COMMENT_TYPE_HOME = 0;
    /**
     * The three type codes below are passed to setCommentText; each picks which bean flag records
     * the expanded state and how many leading prefix characters are bolded.
     */
    private static final int COMMENT_TYPE_COMMENT = 1;
    private static final int COMMENT_TYPE_REPLY = 2;
    private static final int COMMENT_TYPE_APPEND_COMMENT = 3;
    private static final int COMMENT_TYPE_USER_LIST = 1;
    private static final int COMMENT_TYPE_DESIGNER_LIST = 2;
    /**
     * Six lines for the main comment text in the list path; replies and follow-ups get two.
     */
    private static final int COMMENT_MAX_LINE = 6;
    private static final int APPEND_COMMENT_MAX_LINE = 2;
    /**
     * The four leading spaces separate the suffix from the cut text. The span code later targets
     * only the last two characters, builder.length() - 2 with length 2, so the styled link is the
     * two-character label and not the spaces.
     */
    private static final String moreText = "    更多";
    private static final int COMMENT_INDEX_SATISFACTION = 0;
    private static final int COMMENT_INDEX_REASONABLE = 1;
    private static final int COMMENT_INDEX_POSITIVE = 2;
    /**
     * Max line counts for the home card's description, chosen by whether images and tags are
     * present: both gives 2, images only gives 4, tags only gives 6, and neither gives 8.
     */
    private static final int HOME_COMMENT_MAX_LINE_COUNT_6 = 6;
    private static final int HOME_COMMENT_MAX_LINE_COUNT_8 = 8;
    private static final int HOME_COMMENT_MAX_LINE_COUNT_2 = 2;
    private static final int HOME_COMMENT_MAX_LINE_COUNT_4 = 4;

    /**
     * Built on the first createCommentView call and then shared as the background of every card it
     * creates.
     */
    private static Drawable itemBg;
    private static int moreTextColor;

    /**
     * Two separate flags because the two entry points set up different static fields. One does not
     * cover the other, so the first call of each path runs its own block.
     */
    private static boolean isInited = false;
    private static boolean isListInited = false;

    /**
     * Sum of the per-character widths of moreText at 14sp. Written only by initMoreTextWidth,
     * which adds to this field instead of assigning it, so it must run only once.
     */
    private static int moreTextWidth = 0;
    /**
     * Evaluated at class load: the screen width minus 108dp, split into three equal thumbnails.
     * For example, a 1080px screen at density 3 gives (1080 - 324) / 3 = 252px.
     */
    private static int imageSize = (AndroidPlatformUtil.getDeviceScreenWidth() - AndroidPlatformUtil.dpToPx(108)) / 3;
    /**
     * Screen width minus 96dp. setCommentText compares it against the width of the cut line plus
     * the suffix to decide whether characters must be dropped to make room.
     */
    private static int maxWidth;
    /**
     * One square LayoutParams instance of imageSize, reused for every image added to the image
     * flexbox in initCommentData.
     */
    private static LinearLayout.LayoutParams params;
    private static Drawable tagBg;

    /**
     * Convenience overload that passes a null list.
     */
    public static void initCommentData(final Activity context, boolean isOwnerView, RecyclerViewHolder holder, final HomeDataBean.RecommendedAppraisesBean bean) {
        initCommentData(context, isOwnerView, holder, bean, null);
    }

    /**
     * Binds a recycled list row. Every view it makes visible is paired with an explicit hide in
     * the other branch, so leftovers from the previous binding are cleared. Text fields are routed
     * through setCommentText, which defers truncation until the TextView has been laid out.
     */
    public static void initCommentData(final Activity context, boolean isOwnerView, RecyclerViewHolder holder,
                                       final HomeDataBean.RecommendedAppraisesBean contentInfo, List<Object> dataList) {
        // Runs on the first bind only. It needs an Activity for resources and text measurement,
        // which is why it is not a static initializer.
        if (!isListInited) {
            initMoreTextWidth(context);
            maxWidth = AndroidPlatformUtil.getDeviceScreenWidth() - AndroidPlatformUtil.dpToPx(96);
            moreTextColor = context.getResources().getColor(R.color.z1);
            params = new LinearLayout.LayoutParams(imageSize, imageSize);
            isListInited = true;
        }
        StarRatingBar commentRate = (StarRatingBar) holder.getView(R.id.comment_rate);
        TextView descText = (TextView) holder.getView(R.id.comment_desc_text);
        TextView replyText = (TextView) holder.getView(R.id.comment_reply_text);
        TextView appendCommentText = (TextView) holder.getView(R.id.append_comment_text);
        FlexboxLayout commentImageFlex = (FlexboxLayout) holder.getView(R.id.comment_image_flex);
        FlexboxLayout commentTagLayout = (FlexboxLayout) holder.getView(R.id.comment_tag_layout);
        LinearLayout commentDetailLayout = (LinearLayout) holder.getView(R.id.comment_detail_layout);
        holder.getView(com.jalrarex.chufaba.R.id.content_layout);
        View designerBottomView = holder.getView(R.id.designer_layout);
        View commentScheduleLayout = holder.getView(com.jalrarex.chufaba.R.id.schedule_layout);
        TextView replyButton = (TextView) holder.getView(R.id.reply_text);

        // star_num arrives as a string. The same parsed value drives both the star bar and the
        // overall label from getCommentText.
        commentRate.setRating(ConvertUtils.stringToFloat(contentInfo.star_num));
        setCommentText(descText, COMMENT_MAX_LINE, contentInfo.content, contentInfo, COMMENT_TYPE_COMMENT);
        holder.setText(R.id.comment_level_text, "总体评价：" + getCommentText(ConvertUtils.stringToFloat(contentInfo.star_num)));
        holder.setText(R.id.user_name_text, contentInfo.uname);
        holder.setText(R.id.comment_date_text, DateTimeUtils.formatDate(contentInfo.time, "yyyy.MM.dd"));
        holder.setText(R.id.route_title_text, contentInfo.route_name);
        loadCommentDetailLayout(commentDetailLayout, commentTagLayout, contentInfo);

        // Only the first reply is shown. Its 6-character prefix is the span that setCommentText
        // bolds for COMMENT_TYPE_REPLY.
        if (!ListUtils.isEmpty(contentInfo.replies)) {
            holder.setVisible(R.id.reply_line, true);
            holder.setVisible(R.id.comment_reply_text, true);
            String replyContent = contentInfo.replies.get(0).content;
            setCommentText(replyText, APPEND_COMMENT_MAX_LINE, "定制师回复：" + replyContent, contentInfo, COMMENT_TYPE_REPLY);
        } else {
            holder.setVisible(R.id.reply_line, false);
            holder.setVisible(R.id.comment_reply_text, false);
        }

        // The follow-up text gets a 5-character prefix, matching the 5 bolded characters for
        // COMMENT_TYPE_APPEND_COMMENT.
        if (!TextUtils.isEmpty(contentInfo.re_content)) {
            holder.setVisible(R.id.append_comment_line, true);
            holder.setVisible(R.id.append_comment_text, true);
            String appendCommentContent = contentInfo.re_content;
            setCommentText(appendCommentText, APPEND_COMMENT_MAX_LINE, "用户追评：" + appendCommentContent, contentInfo, COMMENT_TYPE_APPEND_COMMENT);
        } else {
            holder.setVisible(R.id.append_comment_line, false);
            holder.setVisible(R.id.append_comment_text, false);
        }

        // The designer's page URL is built by appending designer_id to a fixed path and is opened
        // in the web view with share data.
        if (contentInfo.designer != null) {
            holder.setImageResource(R.id.designer_icon, contentInfo.designer.designer_icon, true);
            holder.setText(R.id.designer_name_text, contentInfo.designer.realname);
            holder.getView(R.id.designer_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.startWithShare(context, contentInfo.designer.realname, "https://shop.example/personal/" + contentInfo.designer.designer_id, contentInfo.designer.designer_icon);
                }
            });
        }

        // The holder is reused across rows, so old thumbnails must be removed before adding new
        // ones. Without this, images would pile up on every rebind.
        commentImageFlex.removeAllViews();
        if (!ListUtils.isEmpty(contentInfo.images)) {
            commentImageFlex.setVisibility(View.VISIBLE);
            String widthHeight = imageSize + "x" + imageSize;
            for (final String iconUrl : contentInfo.images) {
                NetworkImageView imageView = new NetworkImageView(context);
                imageView.displayImage(iconUrl, R.drawable.default_placeholder_image, R.drawable.default_placeholder_image, imageSize, imageSize);
                commentImageFlex.addView(imageView, params);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // indexOf returns the first match, so if the same URL appears twice,
                        // tapping either copy opens the viewer at the earlier position. A fresh
                        // copy of the list is handed to the viewer.
                        PhotoViewActivity.start(context, contentInfo.images.indexOf(iconUrl), new ArrayList<>(contentInfo.images));
                    }
                });
            }
        } else {
            commentImageFlex.setVisibility(View.GONE);
        }

        // In the owner's view the designer bar is hidden. The reply button appears only when there
        // is no first reply or its content is empty.
        if (isOwnerView) {
            designerBottomView.setVisibility(View.GONE);

            if (!ListUtils.isEmpty(contentInfo.replies) && !TextUtils.isEmpty(contentInfo.replies.get(0).content)) {
                replyButton.setVisibility(View.GONE);
            } else {
                replyButton.setVisibility(View.VISIBLE);
                ShadowDrawable.setShadowDrawable(replyButton, context.getResources().getColor(R.color.z1), AndroidPlatformUtil.dpToPx(18),
                        context.getResources().getColor(R.color.z4_30), AndroidPlatformUtil.dpToPx(3), 0, AndroidPlatformUtil.dpToPx(3));
                replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

        } else {
            replyButton.setVisibility(View.GONE);
            // In other views the designer bar is shown only when the bean carries designer data.
            designerBottomView.setVisibility(contentInfo.designer != null ? View.VISIBLE : View.GONE);
        }

        // Tapping the route block opens the route page using the bean's route name, URL and icon.
        commentScheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWithShare(context, contentInfo.route_name, contentInfo.route_url, contentInfo.route_icon);
            }
        });
    }

    /**
     * Inflates a new card on every call, with no recycling, and fills it in one pass. Unlike the
     * list path, the description is limited only with setMaxLines, with no "more" link, and
     * tapping the card opens the comment list for this appraisal.
     */
    public static View createCommentView(final Activity context, final HomeDataBean.RecommendedAppraisesBean commentInfo) {
        // Builds the shared backgrounds on the first call, with 16dp corner radius. tagBg also
        // gets a 1dp border.
        if (!isInited) {
            itemBg = ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, context.getResources().getColor(R.color.b8),
                    AndroidPlatformUtil.dpToPx(16));
            tagBg = ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, Color.TRANSPARENT, context.getResources().getColor(R.color.b2), AndroidPlatformUtil.dpToPx(1), AndroidPlatformUtil.dpToPx(16));

            isInited = true;
        }

        View view = View.inflate(context, R.layout.item_home_comment_layout, null);

        StarRatingBar commentRate = (StarRatingBar) view.findViewById(R.id.comment_rate);
        TextView commentLevelText = (TextView) view.findViewById(R.id.comment_level_text);
        TextView userNameText = (TextView) view.findViewById(R.id.user_name_text);
        TextView commentDateText = (TextView) view.findViewById(R.id.comment_date_text);
        TextView commentDescText = (TextView) view.findViewById(R.id.comment_desc_text);
        LinearLayout commentImageLayout = (LinearLayout) view.findViewById(R.id.comment_image_layout);
        FlexboxLayout commentTagLayout = (FlexboxLayout) view.findViewById(R.id.comment_tag_layout);
        TextView designerTitleText = (TextView) view.findViewById(R.id.designer_title_text);
        NetworkImageView designerImageView = (NetworkImageView) view.findViewById(R.id.designer_icon);
        TextView designerNameText = (TextView) view.findViewById(R.id.designer_name_text);
        TextView routeTitleText = (TextView) view.findViewById(R.id.route_title_text);
        View designerLayout = view.findViewById(R.id.designer_layout);
        View scheduleLayout = view.findViewById(com.jalrarex.chufaba.R.id.schedule_layout);

        // Fixes the thumbnail row height to one thumbnail, so the row does not depend on image
        // load timing.
        ViewGroup.LayoutParams layoutParams = commentImageLayout.getLayoutParams();
        layoutParams.height = imageSize;
        commentImageLayout.setLayoutParams(layoutParams);

        view.setBackgroundDrawable(itemBg);
        commentLevelText.setText(getCommentText(ConvertUtils.stringToFloat(commentInfo.star_num)));
        commentRate.setRating(ConvertUtils.stringToFloat(commentInfo.star_num));
        userNameText.setText(commentInfo.uname);
        commentDateText.setText(DateTimeUtils.formatDate(commentInfo.time, "yyyy.MM.dd"));
        commentDescText.setText(commentInfo.content);
        routeTitleText.setText(commentInfo.route_name);

        if (commentInfo.designer != null) {
            designerImageView.displayImage(commentInfo.designer.designer_icon, true);
            designerNameText.setText(commentInfo.designer.realname);
            designerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.startWithShare(context, commentInfo.designer.realname, "https://shop.example/personal/" + commentInfo.designer.designer_id, commentInfo.designer.designer_icon);
                }
            });
        }

        // With images, the description gets fewer lines so the card height stays bounded. Tags
        // take room too, so images plus tags leaves 2 lines.
        if (!ListUtils.isEmpty(commentInfo.images)) {
            if (!ListUtils.isEmpty(commentInfo.tags)) {
                commentDescText.setMaxLines(HOME_COMMENT_MAX_LINE_COUNT_2);
            } else {
                commentDescText.setMaxLines(HOME_COMMENT_MAX_LINE_COUNT_4);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
            int count = commentInfo.images.size();
            // At most three thumbnails are shown. For example, with 5 images, tiles 0 to 2 are
            // created and the third one also shows the total count.
            count = Math.min(3, count);
            for (int i = 0; i < count; i++) {
                View itemView = View.inflate(context, R.layout.item_home_comment_image_layout, null);
                NetworkImageView commentImageView = (NetworkImageView) itemView.findViewById(R.id.comment_image);
                commentImageView.displayImage(commentInfo.images.get(i), imageSize, imageSize, true);
                // The last tile shows the "NP" count (for example "5P") only when images were left
                // out. Its click goes on the count label and opens the comment list, not the photo
                // viewer.
                if (i == count - 1 && commentInfo.images.size() > 3) {
                    TextView countText = (TextView) itemView.findViewById(R.id.count_text);
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(commentInfo.images.size() + "P");

                    countText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, HomeCommentListActivity.class));
                        }
                    });

                } else {
                    // Copied into a final local so the anonymous listener captures this tile's own
                    // index.
                    final int index = i;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhotoViewActivity.start(context, index, new ArrayList<>(commentInfo.images));
                        }
                    });
                }
                // This local params shadows the static field of the same name, so each card gets
                // its own instance.
                commentImageLayout.addView(itemView, params);
            }
        } else {
            if (!ListUtils.isEmpty(commentInfo.tags)) {
                commentDescText.setMaxLines(HOME_COMMENT_MAX_LINE_COUNT_6);
            } else {
                commentDescText.setMaxLines(HOME_COMMENT_MAX_LINE_COUNT_8);
            }
            commentImageLayout.setVisibility(View.GONE);
        }
        loadCommentTagLayout(commentTagLayout, commentInfo.tags);

        scheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWithShare(context, commentInfo.route_name, commentInfo.route_url, commentInfo.route_icon);
            }
        });

        // A tap anywhere else on the card opens the comment list, passing appraise_id.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeCommentListActivity.enter(context, commentInfo.appraise_id);
            }
        });

        return view;
    }

    /**
     * Measures the suffix with a throwaway TextView at 14sp, summing getTextWidths per character.
     * The result is in pixels and is added to moreTextWidth.
     */
    private static void initMoreTextWidth(Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(14);
        TextPaint textPaint = textView.getPaint();
        float[] widths = new float[moreText.length()];
        textPaint.getTextWidths(moreText, 0, moreText.length(), widths);
        for (float width : widths) {
            moreTextWidth += width;
        }
    }

    /**
     * Adds one star row for each of the three sub-scores that parse above zero, so a missing or
     * zero score adds no row. The whole block is hidden when no row was added.
     */
    private static void loadCommentDetailLayout(LinearLayout commentDetailLayout,
                                                FlexboxLayout commentTagLayout,
                                                HomeDataBean.RecommendedAppraisesBean commentInfo) {
        commentDetailLayout.removeAllViews();
        float satisfactionScore = ConvertUtils.stringToFloat(commentInfo.efficiency_score);
        float reasonableScore = ConvertUtils.stringToFloat(commentInfo.route_score);
        float positiveScore = ConvertUtils.stringToFloat(commentInfo.service_score);
        if (satisfactionScore > 0) {
            loadItemCommentLayout(commentDetailLayout, COMMENT_INDEX_SATISFACTION, satisfactionScore);
        }
        if (reasonableScore > 0) {
            loadItemCommentLayout(commentDetailLayout, COMMENT_INDEX_REASONABLE, reasonableScore);
        }
        if (positiveScore > 0) {
            loadItemCommentLayout(commentDetailLayout, COMMENT_INDEX_POSITIVE, positiveScore);
        }
        if (commentDetailLayout.getChildCount() > 0) {
            commentDetailLayout.setVisibility(View.VISIBLE);
        } else {
            commentDetailLayout.setVisibility(View.GONE);
        }
        if (!ListUtils.isEmpty(commentInfo.tags)) {
            commentTagLayout.setVisibility(View.VISIBLE);
            for (String tagText : commentInfo.tags) {

            }
        } else {
            commentTagLayout.setVisibility(View.GONE);
        }
        // loadCommentTagLayout clears the tags and sets the tag layout's visibility again, so the
        // result matches the branch above.
        loadCommentTagLayout(commentTagLayout, commentInfo.tags);
    }

    /**
     * Rebuilds the tag row from scratch: one centred 12sp TextView per tag, with 12dp side
     * padding, a minimum height of 30dp, and a 1dp rounded border in colour b2. A null or empty
     * list hides the row.
     */
    private static void loadCommentTagLayout(FlexboxLayout commentTagLayout, List<String> tags) {
        commentTagLayout.removeAllViews();

        if (ListUtils.isEmpty(tags)) {
            commentTagLayout.setVisibility(View.GONE);
        } else {
            commentTagLayout.setVisibility(View.VISIBLE);
            int padding = AndroidPlatformUtil.dpToPx(12);
            int minHeight = AndroidPlatformUtil.dpToPx(30);
            for (String tag : tags) {
                TextView tagText = new TextView(commentTagLayout.getContext());
                tagText.setPadding(padding, 0, padding, 0);
                tagText.setMinimumHeight(minHeight);
                tagText.setText(tag);
                tagText.setTextSize(12);
                tagText.setTextColor(ContextCompat.getColor(commentTagLayout.getContext(), R.color.b2));
                tagText.setGravity(Gravity.CENTER);
                ViewBgUtils.setShapeBg(tagText, GradientDrawable.RECTANGLE, Color.TRANSPARENT, ContextCompat.getColor(commentTagLayout.getContext(), R.color.b2), AndroidPlatformUtil.dpToPx(1), AndroidPlatformUtil.dpToPx(16));
                commentTagLayout.addView(tagText);
            }
        }
    }

    /**
     * Inflates one sub-score row. commentIndex picks the title, and getRatingDesc picks the
     * matching word for the score.
     */
    private static void loadItemCommentLayout(LinearLayout commentDetailLayout, int commentIndex, float score) {
        View itemView = View.inflate(commentDetailLayout.getContext(), R.layout.item_comment_of_list_detail_layout, null);
        TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
        TextView descText = (TextView) itemView.findViewById(com.jalrarex.chufaba.R.id.desc_text);
        StarRatingBar ratingBar = (StarRatingBar) itemView.findViewById(R.id.rating_bar);
        if (commentIndex == COMMENT_INDEX_SATISFACTION) {
            titleText.setText("定制需求匹配度：");
        } else if (commentIndex == COMMENT_INDEX_REASONABLE) {
            titleText.setText("行程安排合理度：");
        } else if (commentIndex == COMMENT_INDEX_POSITIVE) {
            titleText.setText("服务态度积极度：");
        }
        ratingBar.setRating(score);
        descText.setText(getRatingDesc(commentIndex, score));
        commentDetailLayout.addView(itemView);
    }

    /**
     * Shows the full text at once, then, unless this type is already expanded on the bean, cuts it
     * after layout and appends the suffix. The listener is cleared first so a recycled view does
     * not keep the previous row's expand handler.
     */
    private static void setCommentText(final TextView commentText, final int maxLine, final String comment, final HomeDataBean.RecommendedAppraisesBean contentInfo, final int commentType) {
        commentText.setText(comment);
        commentText.setOnClickListener(null);
        // Each type reads only its own flag, so expanding the main comment does not expand the
        // reply or the follow-up.
        boolean isOpened = contentInfo.commentIsOpened && commentType == COMMENT_TYPE_COMMENT
                || contentInfo.replyIsOpened && commentType == COMMENT_TYPE_REPLY
                || contentInfo.appendCommentIsOpened && commentType == COMMENT_TYPE_APPEND_COMMENT;
        if (!isOpened) {
            // post defers the work until the TextView has been measured. Before that, getLineCount
            // and getLayout do not yet reflect the text.
            commentText.post(new Runnable() {

                @Override
                public void run() {
                    if (commentText.getLineCount() > maxLine) {
                        Layout layout = commentText.getLayout();
                        // Line indexes are zero-based, so index maxLine is the line right after
                        // the first maxLine lines. Text is kept up to its end, and that line's
                        // left and right edges measure how wide it runs.
                        int lineEnd = layout.getLineEnd(maxLine);
                        float lineLeft = layout.getLineLeft(maxLine);
                        float lineRight = layout.getLineRight(maxLine);

                        StringBuilder builder = new StringBuilder();

                        // If that line plus the suffix would exceed maxWidth, four characters are
                        // dropped to make room. Otherwise a trailing line break is dropped so the
                        // suffix stays on the same line instead of moving down.
                        if (lineRight - lineLeft + moreTextWidth > maxWidth) {
                            lineEnd = lineEnd - 4;
                        } else if (lineEnd < comment.length()) {
                            String cutText = comment.substring(lineEnd - 1, lineEnd);
                            if ("\r".equals(cutText) || "\n".equals(cutText)) {
                                lineEnd = lineEnd - 1;
                            }
                        }
                        // The suffix and spans are added only when something was actually cut off.
                        if (lineEnd < comment.length()) {
                            builder.append(comment.substring(0, lineEnd)).append(moreText);
                            SpannableString spannableString;
                            if (commentType == COMMENT_TYPE_REPLY) {
                                // The style arrays pair start positions with lengths: bold over 6
                                // characters at 0 (the reply prefix) and 2 characters at the end
                                // (the link). The follow-up variant uses 5 for its prefix.
                                spannableString = SpannableStringUtils.getStyleSpannable(builder, Typeface.BOLD, new int[]{0, builder.length() - 2}, new int[]{6, 2});
                            } else if (commentType == COMMENT_TYPE_APPEND_COMMENT) {
                                spannableString = SpannableStringUtils.getStyleSpannable(builder, Typeface.BOLD, new int[]{0, builder.length() - 2}, new int[]{5, 2});
                            } else {
                                // The main comment has no prefix, so only the link gets a colour,
                                // z1, read during first-time setup.
                                spannableString = SpannableStringUtils.getColorSpannable(builder, moreTextColor, builder.length() - 2, 2);
                            }
                            // The underline spans the same last two characters and is applied with
                            // the TextView passed in.
                            SpannableStringUtils.setUnderlineSpan(commentText, spannableString, builder.length() - 2, 2);
                        }


                        // The tap restores the full text and sets the bean flag for this type.
                        // Later binds of the same bean then skip truncation and show the full
                        // text.
                        commentText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                commentText.setText(comment);
                                if (commentType == COMMENT_TYPE_REPLY) {
                                    contentInfo.replyIsOpened = true;
                                } else if (commentType == COMMENT_TYPE_APPEND_COMMENT) {
                                    contentInfo.appendCommentIsOpened = true;
                                } else {
                                    contentInfo.commentIsOpened = true;
                                }
                            }
                        });
                    } else {
                        // Text that fits keeps no listener. Replies and follow-ups still get their
                        // 6- or 5-character prefix bolded, and a plain comment stays as set.
                        if (commentType == COMMENT_TYPE_REPLY) {
                            SpannableStringUtils.setText(commentText, new StringBuilder(comment), SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 0, 6);
                        } else if (commentType == COMMENT_TYPE_APPEND_COMMENT) {
                            SpannableStringUtils.setText(commentText, new StringBuilder(comment), SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 0, 5);
                        }
                    }
                }
            });
        }
    }

    /**
     * Buckets the star value with upper bounds that include the edge. For example, 3.5 fails the
     * test for 3 and passes the test for 4, while 0 or a failed parse lands in the lowest bucket.
     */
    private static String getCommentText(float starNum) {
        String ratingText;
        if (starNum <= 1) {
            ratingText = "非常失望";
        } else if (starNum <= 2) {
            ratingText = "失望";
        } else if (starNum <= 3) {
            ratingText = "一般";
        } else if (starNum <= 4) {
            ratingText = "满意";
        } else {
            ratingText = "非常满意";
        }
        return ratingText;
    }

    /**
     * A zero rating shows the prompt to tap the stars, in colour x2 with the default typeface. Any
     * other value shows the overall label in bold with colour t1.
     */
    public static void getRatingDesc(TextView textView, float ratingNum) {
        if (ratingNum == 0) {
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.x2));
            textView.setText("点击评星");
            textView.setTypeface(Typeface.DEFAULT);

        } else {
            textView.setTextColor(textView.getContext().getResources().getColor(R.color.t1));
            textView.setText("总体评价：" + getCommentText(ratingNum));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }

    }

    /**
     * Looks up the description word for one of the three sub-score indexes. Any other index
     * returns null.
     */
    public static String getRatingDesc(int commentIndex, float ratingNum) {
        String descText = null;
        if (commentIndex == COMMENT_INDEX_SATISFACTION) {
            descText = getSatisfactionDesc(ratingNum);
        } else if (commentIndex == COMMENT_INDEX_REASONABLE) {
            descText = getReasonableDesc(ratingNum);
        } else if (commentIndex == COMMENT_INDEX_POSITIVE) {
            descText = getPositiveDesc(ratingNum);
        }
        return descText;
    }

    /**
     * Uses the same bucket bounds as getCommentText, with match-degree words.
     */
    private static String getSatisfactionDesc(float ratingNum) {
        String ratingText;
        if (ratingNum <= 1) {
            ratingText = "很不匹配";
        } else if (ratingNum <= 2) {
            ratingText = "不匹配";
        } else if (ratingNum <= 3) {
            ratingText = "一般";
        } else if (ratingNum <= 4) {
            ratingText = "匹配";
        } else {
            ratingText = "非常匹配";
        }
        return ratingText;
    }

    /**
     * Uses the same bucket bounds, with reasonableness words for the route schedule.
     */
    private static String getReasonableDesc(float ratingNum) {
        String ratingText;
        if (ratingNum <= 1) {
            ratingText = "很不合理";
        } else if (ratingNum <= 2) {
            ratingText = "不合理";
        } else if (ratingNum <= 3) {
            ratingText = "一般";
        } else if (ratingNum <= 4) {
            ratingText = "合理";
        } else {
            ratingText = "非常合理";
        }
        return ratingText;
    }

    /**
     * Uses the same bucket bounds, with service-attitude words.
     */
    private static String getPositiveDesc(float ratingNum) {
        String ratingText;
        if (ratingNum <= 1) {
            ratingText = "很不积极";
        } else if (ratingNum <= 2) {
            ratingText = "不积极";
        } else if (ratingNum <= 3) {
            ratingText = "一般";
        } else if (ratingNum <= 4) {
            ratingText = "积极";
        } else {
            ratingText = "非常积极";
        }
        return ratingText;
    }
}
