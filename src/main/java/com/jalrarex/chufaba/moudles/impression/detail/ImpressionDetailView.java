/*
 * Builds and fills the detail screen for one place review inside a host activity, and handles its
 * likes, comments, comment input and sharing. setPoiComment fills the header, lays out the photos
 * and adds topic chips; setLikes and setComments fill their sections, and each hides its section
 * when there is no data or preview mode is on. In collage mode the photos are placed by a
 * recursive walk that puts the first one full width and later ones in height-matched pairs.
 * setPreview and setBottomPreview should be called before setPoiComment, since binding reads the
 * preview flag. Click listeners on the created views all point back to the activity, which tells
 * them apart by view id and tag.
 */
package com.jalrarex.chufaba.moudles.impression.detail;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.Comment.Comment;
import com.jalrarex.chufaba.model.ImageOptions.ImageOptions;
import com.jalrarex.chufaba.model.LikesUser.LikesUser;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.chat.model.ChatMessage;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.NoteUrlUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.ViewCache;
import com.jalrarex.common.utils.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apmem.tools.layouts.FlowLayout;

public class ImpressionDetailView {

    /**
     * Side length of each square liker avatar, converted from 32dp to pixels once when the class
     * loads.
     */
    private static final int avatarSize = DisplayUtil.dpToPx(32f);
    /**
     * Right and top margin in pixels between liker avatars in the flow layout.
     */
    private static final int itemSpacing = DisplayUtil.dpToPx(8f);
    private BaseActivity activity;

    /**
     * Cache of views in the screen layout; most lookups go through it, though a few go straight to
     * the activity.
     */
    private ViewCache viewHolder;
    private PoiCommentVO poiComment;
    private LinearLayout imagesLayout;
    private FlowLayout likesLayout;
    private EditText commentInput;
    /**
     * Comment being answered, set from outside; updateReplyHint turns it into the input hint and
     * submitComment into the reply parameters, and null means a top-level comment.
     */
    public Comment replyTo;
    private RepostDialog repostDialog;
    /**
     * Full link built by showShareDialog; the share listener reads it when a share completes.
     */
    private String shareUrl;
    /**
     * Display width in pixels, set in initViews; every photo size is scaled to it.
     */
    private int screenWidth = 0;

    /**
     * When true, binding skips topics, likes, comments and photo click listeners, and the header
     * shows the author's name instead of the publish time.
     */
    private boolean preview = false;
    private boolean bottomPreview = false;

    /**
     * Finds the views it needs at once, so the activity's layout must already be inflated when
     * this is built.
     */
    public ImpressionDetailView(BaseActivity activity, ViewCache viewHolder) {
        this.activity = activity;
        this.viewHolder = viewHolder;

        initViews();
    }

    private void initViews() {
        // Photo container; setPoiComment clears it before each fill.
        imagesLayout = (LinearLayout) activity.getViewById(R.id.images);

        screenWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();

        commentInput = (EditText) viewHolder.getView(R.id.comment_add_context);

        // Loads a custom typeface from the app assets for the travel date label only.
        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/Rundkursiv.ttf");
        TextView impressionDate = (TextView) viewHolder.getView(R.id.inpression_date);
        impressionDate.setTypeface(typeFace);

        likesLayout = (FlowLayout) viewHolder.getView(R.id.like_flowLayout);

        TextView poiName = (TextView) viewHolder.getView(R.id.addr);
        // Caps the place name at two thirds of the screen, e.g. 720px on a 1080px screen, so the
        // other header text keeps room.
        poiName.setMaxWidth((int) (screenWidth / 3f * 2));
    }

    /**
     * Only a true value changes visibility; passing false later does not restore the views hidden
     * here.
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
        if (preview) {
            // 隐藏
            activity.getViewById(R.id.title).setVisibility(View.GONE);
            activity.getViewById(R.id.padding_top).setVisibility(View.GONE);
            activity.getViewById(R.id.publish_info).setVisibility(View.VISIBLE);
            activity.getViewById(R.id.likes_view).setVisibility(View.GONE);
            activity.getViewById(R.id.comments).setVisibility(View.GONE);
            activity.getViewById(R.id.not_preview).setVisibility(View.VISIBLE);
            activity.getViewById(R.id.head_preview).setVisibility(View.VISIBLE);
            activity.getViewById(R.id.impression_detail_view).setVisibility(View.GONE);
            activity.getViewById(R.id.impression_detail_view_ct).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Call order matters: preview must already be set, because the header, photo click listeners
     * and topics all read it.
     */
    public void setPoiComment(PoiCommentVO poiComment) {
        this.poiComment = poiComment;
        bindPoiHeader();

        // Clears earlier photos so calling this again does not stack a second set.
        imagesLayout.removeAllViews();
        // The pintu flag picks the collage layout with paired photos; otherwise each photo gets
        // its own full-width row.
        if (poiComment.pintu) {
            addImages(poiComment.getImages(), poiComment.getDict());
        } else {
            List<String> images = poiComment.getImages();
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    String url = images.get(i);
                    // Looks up each photo's size by its path; a missing entry gives null, which
                    // addImageView treats as a wide photo.
                    addImageView((ImageOptions) poiComment.getDict().get(url), url, i);
                }
            }
        }

        if (poiComment.topics != null && !preview) {
            // Topics are one space-separated string; empty pieces from repeated spaces are skipped
            // in addTopics.
            String[] topicsArray = poiComment.topics.split(" ");
            if (topicsArray != null && topicsArray.length > 0) {
                addTopics(topicsArray);
            }
        }
    }

    /**
     * Fills the header from poiComment: avatar, rating text, description, travel date, place,
     * publish time and source plan.
     */
    private void bindPoiHeader() {
        ImageUtils.displayAvatar(poiComment.avatar, (BaseSimpleDraweeView) viewHolder.getView(R.id.impression_avatar));

        RatingBar ratingBar = (RatingBar) viewHolder.getView(R.id.rating_bar);

        ratingBar.setRating(poiComment.rating);
        String ratingLabel;
        // A rating of zero or less counts as not yet rated, so the label becomes a fixed not-rated
        // text and the joining word drops to a single space.
        if (poiComment.rating > 0) {
            ratingLabel = CommonUtils.getRatingLabel(poiComment.rating);
        } else {
            ratingLabel = "暂未评星";
        }

        String feelLabel;
        if (poiComment.rating > 0) {
            feelLabel = " 觉得";
        } else {
            feelLabel = " ";
        }

        // Joins user name, joining word and rating label into one sentence.
        viewHolder.setText(R.id.rating_level_text, poiComment.getUserName() + feelLabel + ratingLabel);

        viewHolder.setText(R.id.location_name, poiComment.poi_name);

        activity.getViewById(R.id.texts).setVisibility(View.VISIBLE);
        // Hides the description block when the trimmed text is empty or is the literal word null.
        if (!StringUtils.isEmpty(poiComment.getDesc().trim()) && !"null".equals(poiComment.getDesc().trim())) {
            viewHolder.setText(R.id.desc, poiComment.desc);
        } else {
            activity.getViewById(R.id.texts).setVisibility(View.GONE);
        }
        // The travel date is only shown when it holds a dot; the part after the first dot is
        // turned into a month name by DateUtil and the part before it follows.
        if (!StringUtils.isEmpty(poiComment.travel_date)
                && poiComment.travel_date.indexOf(".") >= 0) {
            String[] dates = poiComment.travel_date.split("\\.");
            String text = DateUtil.getMonth(dates[1]) + " " + dates[0];
            viewHolder.setText(R.id.inpression_date, text + " ");
        }
        viewHolder.setText(R.id.addr, " @ " + poiComment.poi_name);
        if (!StringUtils.isEmpty(poiComment.created_at)) {
            // Keeps the text before the first space of created_at and swaps each dash for a dot;
            // the escaped replacement gives a literal dot.
            String text = poiComment.created_at.split(" ")[0].replaceAll("-", "\\.") + " 发布";
            viewHolder.setText(R.id.publish_time, text);
        }

        // In preview the publish time view is reused to show the author name, in larger text and a
        // different color.
        if (preview && !StringUtils2.isBlank(poiComment.username)) {
            TextView usernameView = (TextView) viewHolder.getView(R.id.publish_time);
            usernameView.setText(poiComment.username + " x 途游");
            usernameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            usernameView.setTextColor(activity.getResources().getColor(R.color.impression_detail_name));
        }

        // Without a plan name the whole source row is hidden; in preview it is left as the layout
        // has it.
        if (!preview) {
            if (StringUtils.isEmpty(poiComment.plan_name)) {
                viewHolder.getView(R.id.from).setVisibility(View.GONE);
            } else {
                viewHolder.setText(R.id.from_journal, poiComment.plan_name);
            }
        }
    }

    /**
     * Makes one half of a photo pair at a fixed pixel size; the left photo gets a 1dp right margin
     * and the right photo a 1dp left margin, leaving a 2dp gap between them.
     */
    private BaseSimpleDraweeView createImageView(int width, int height, String path, boolean isRight) {
        BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(activity);

        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
        lParams.bottomMargin = DisplayUtil.dpToPx(2);
        if (isRight) {
            lParams.rightMargin = DisplayUtil.dpToPx(1);
        } else {
            lParams.leftMargin = DisplayUtil.dpToPx(1);
        }
        imageView.setLayoutParams(lParams);
        ImageUtils.displayImage(path, imageView);

        return imageView;
    }

    /**
     * Adds one photo on its own row at full width, wrapped in a RelativeLayout so a pen icon can
     * sit over it when the photo has a caption.
     */
    private void addImageView(ImageOptions imageOptions, String path, int position) {
        RelativeLayout.LayoutParams lParams;
        BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(activity);

        // Wide or unknown-size photos get a fixed 1.5 aspect ratio with center crop instead of
        // their real ratio.
        if (isWideImage(imageOptions)) {
            com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = ImageUtils.createHierarchy(activity.getResources(), false, false);
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            imageView.setHierarchy(hierarchy);
            imageView.setAspectRatio(1.5f);
            lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            float containerWidth = (float) screenWidth;
            imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            // Scales the real size to screen width, e.g. 1000x800 on a 1080px screen gives scale
            // 1.08 and a height of 864px.
            float scale = containerWidth / imageOptions.getWidth();
            float h = imageOptions.getHeight() * scale;
            lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) h);
        }

        lParams.bottomMargin = DisplayUtil.dpToPx(2);
        imageView.setLayoutParams(lParams);
        // All photos share the image id; the tag holds the index into the photo list so the
        // activity's click handler knows which one was tapped.
        imageView.setId(R.id.image);
        imageView.setTag(position);

        if (!preview) {
            imageView.setOnClickListener(activity);
        }

        RelativeLayout tmpLayout = new RelativeLayout(activity);
        tmpLayout.addView(imageView);

        // A pen icon at the bottom left marks photos that have a caption; the caption text itself
        // is not shown here.
        if (imageOptions != null && !StringUtils.isEmpty(imageOptions.getDesc())) {// 图片说明
            ImageView descenter = new ImageView(activity);
            descenter.setImageResource(R.drawable.pen_impression);
            RelativeLayout.LayoutParams rLParamsD = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rLParamsD.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rLParamsD.leftMargin = DisplayUtil.dpToPx(12);
            descenter.setLayoutParams(rLParamsD);
            descenter.setPadding(0, 0, 0, DisplayUtil.dpToPx(12));
            tmpLayout.addView(descenter);
        }

        imagesLayout.addView(tmpLayout);
        ImageUtils.displayImage(path, imageView);
    }

    /**
     * True when the size is unknown or width is at least four times height, e.g. 4000x1000 counts
     * as wide and 3000x1000 does not.
     */
    private boolean isWideImage(ImageOptions image) {
        return image == null || image.getWidth() == null || image.getHeight() == null || (float) image.getWidth() / image.getHeight() >= 4.0f;
    }

    /**
     * Shows two photos side by side: it first scales the taller one down to the shorter height,
     * then scales both so their widths add up to the screen width.
     */
    private void addImagePair(ImageOptions imageOne, ImageOptions imageTwo, int position) {
        // On equal heights this is false, so the second photo is rescaled by a factor of 1 and
        // stays the same.
        boolean firstHigher = imageOne.getHeight() > imageTwo.getHeight();

        int finalHeight;
        if (firstHigher) {
            finalHeight = imageTwo.getHeight();
        } else {
            finalHeight = imageOne.getHeight();
        }

        float scale;
        if (firstHigher) {
            scale = (float) finalHeight / imageOne.getHeight();
            // These setters change the ImageOptions objects passed in, which are the ones stored
            // in the caller's dict, so their sizes stay changed after this call.
            imageOne.setHeight(finalHeight);
            imageOne.setWidth((int) (imageOne.getWidth() * scale));
        } else {
            scale = (float) finalHeight / imageTwo.getHeight();
            imageTwo.setHeight(finalHeight);
            imageTwo.setWidth((int) (imageTwo.getWidth() * scale));
        }

        // Example: 800x600 and 400x400 give a first photo of 533x400, a total width of 933, and on
        // a 1080px screen a factor near 1.158, ending at about 617x463 and 463x463.
        int scaledWidth = imageOne.getWidth() + imageTwo.getWidth();

        float scale1 = (float) screenWidth / scaledWidth;
        imageOne.setHeight((int) (imageOne.getHeight() * scale1));
        imageTwo.setHeight((int) (imageTwo.getHeight() * scale1));
        imageOne.setWidth((int) (imageOne.getWidth() * scale1));
        imageTwo.setWidth((int) (imageTwo.getWidth() * scale1));

        BaseSimpleDraweeView iv1 = createImageView(imageOne.getWidth(), imageOne.getHeight(), imageOne.getUrl(), true);
        BaseSimpleDraweeView iv2 = createImageView(imageTwo.getWidth(), imageTwo.getHeight(), imageTwo.getUrl(), false);

        iv1.setId(R.id.image);
        // Tags are the list indexes of both photos, so a tap on either opens the right one.
        iv1.setTag(position);

        if (!preview) {
            iv1.setOnClickListener(activity);
        }

        iv2.setId(R.id.image);
        iv2.setTag(position + 1);

        if (!preview) {
            iv2.setOnClickListener(activity);
        }

        // 将imageView添加到相对布局中
        RelativeLayout tmpLayout1 = new RelativeLayout(activity);
        RelativeLayout tmpLayout2 = new RelativeLayout(activity);
        tmpLayout1.addView(iv1);
        tmpLayout2.addView(iv2);

        if (!StringUtils.isEmpty(imageOne.getDesc())) {// 图片说明
            ImageView descenter = new ImageView(activity);
            descenter.setImageResource(R.drawable.pen_impression);
            descenter.setLayoutParams(createPenIconParams());
            descenter.setPadding(0, 0, 0, DisplayUtil.dpToPx(12));
            tmpLayout1.addView(descenter);
        }

        if (!StringUtils.isEmpty(imageTwo.getDesc())) {// 图片说明
            ImageView descenter = new ImageView(activity);
            descenter.setImageResource(R.drawable.pen_impression);
            descenter.setLayoutParams(createPenIconParams());
            descenter.setPadding(0, 0, 0, DisplayUtil.dpToPx(12));
            tmpLayout2.addView(descenter);
        }

        // 两个放入一个横向的linearLayout中
        LinearLayout tmpLayoutAll = new LinearLayout(activity);
        tmpLayoutAll.setOrientation(LinearLayout.HORIZONTAL);
        tmpLayoutAll.addView(tmpLayout1);
        tmpLayoutAll.addView(tmpLayout2);
        imagesLayout.addView(tmpLayoutAll);
    }

    /**
     * Same bottom-left, 12dp-inset placement the single-photo path builds inline for the pen icon.
     */
    private RelativeLayout.LayoutParams createPenIconParams() {
        RelativeLayout.LayoutParams rLParamsD = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rLParamsD.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rLParamsD.leftMargin = DisplayUtil.dpToPx(12);
        return rLParamsD;
    }

    /**
     * Lays out the photos from position onward, recursing until the list is used up. Index 0 is
     * always full width; after it, a wide photo takes a row alone, two normal ones share a row,
     * and a normal one followed by a wide one get a row each. A photo that is the last in the list
     * is always shown alone.
     */
    private void addImagesFrom(int position, List<String> imagePaths, Map<String, ImageOptions> dict) {
        // The last index goes in alone because there is nothing to pair it with; with one photo
        // this branch handles index 0 as well.
        if (position == imagePaths.size() - 1) {
            String path = imagePaths.get(position);
            ImageOptions imageOptions = dict.get(path);
            addImageView(imageOptions, path, position);
        } else {
            ImageOptions imageOneOptions;
            ImageOptions imageTwoOptions;

            String pathOne;
            String pathTwo;
            // The first photo always gets a full-width row, even when a pairing partner follows.
            if (position == 0) {
                pathOne = imagePaths.get(position);
                imageOneOptions = dict.get(pathOne);
                addImageView(imageOneOptions, pathOne, position);
                int nextIndex = position + 1;
                if (nextIndex <= imagePaths.size() - 1) {
                    addImagesFrom(nextIndex, imagePaths, dict);
                }
            } else {
                pathOne = imagePaths.get(position);
                imageOneOptions = dict.get(pathOne);
                if (isWideImage(imageOneOptions)) {
                    addImageView(imageOneOptions, pathOne, position);
                    position++;
                } else {
                    // Safe because this branch only runs when position is below the last index, so
                    // position + 1 exists.
                    pathTwo = imagePaths.get(position + 1);
                    imageTwoOptions = dict.get(pathTwo);
                    if (isWideImage(imageTwoOptions)) {
                        addImageView(imageOneOptions, pathOne, position);
                        addImageView(imageTwoOptions, pathTwo, position + 1);
                    } else {
                        addImagePair(imageOneOptions, imageTwoOptions, position);
                    }
                    // Both photos of this step are used whether they were paired or not, e.g. for
                    // four normal photos: index 0 alone, 1 and 2 paired, then 3 alone as the last.
                    position += 2;
                }

                if (position < imagePaths.size()) {
                    addImagesFrom(position, imagePaths, dict);
                }
            }
        }
    }

    /**
     * An empty or null list adds nothing; the caller has already cleared the container.
     */
    public void addImages(List<String> imagePaths, Map<String, ImageOptions> dict) {
        if (imagePaths != null && imagePaths.size() > 0) {
            addImagesFrom(0, imagePaths, dict);
        }
    }

    /**
     * Replaces every topic chip with one per non-empty topic, shown wrapped in hash signs; the tag
     * holds the raw topic for the activity's click handler.
     */
    public void addTopics(String[] topicsArray) {
        FlowLayout topicLayout = (FlowLayout) viewHolder.getView(R.id.topic);
        topicLayout.removeAllViews();
        for (String topic : topicsArray) {
            if (!StringUtils.isEmpty(topic)) {
                TextView textView = new TextView(activity);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = DisplayUtil.dpToPx(8);
                lp.rightMargin = DisplayUtil.dpToPx(8);
                textView.setPadding(DisplayUtil.dpToPx(10), DisplayUtil.dpToPx(5),
                        DisplayUtil.dpToPx(10), DisplayUtil.dpToPx(5));
                textView.setTextColor(activity.getResources().getColor(R.color.cxd_7a9999));
                textView.setTextSize(10f);
                textView.setBackgroundResource(R.drawable.topic_bg);
                textView.setLayoutParams(lp);
                textView.setText("#" + topic + "#");
                textView.setId(R.id.topic);
                textView.setTag(topic);
                textView.setOnClickListener(activity);
                topicLayout.addView(textView);
            }
        }
    }

    /**
     * Shows the likes section if it was hidden, then adds a round bordered avatar. The tag holds
     * the user id for the click handler and for removeOwnLike.
     */
    public void addLikeAvatar(String url, int userId) {
        if (viewHolder.getView(R.id.likes_view).getVisibility() != View.VISIBLE) {
            viewHolder.getView(R.id.likes_view).setVisibility(View.VISIBLE);
        }

        BaseSimpleDraweeView imageView = new BaseSimpleDraweeView(activity);
        FlowLayout.LayoutParams lParams = new FlowLayout.LayoutParams(avatarSize, avatarSize);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        RoundingParams roundingParams = RoundingParams.asCircle();
        roundingParams.setBorder(activity.getResources().getColor(R.color.black_10), DisplayUtil.dpToPx(2));
        imageView.getHierarchy().setRoundingParams(roundingParams);
        imageView.getHierarchy().setPlaceholderImage(R.drawable.default_avatar);
        imageView.setAspectRatio(1f);
        lParams.rightMargin = itemSpacing;
        lParams.topMargin = itemSpacing;
        imageView.setLayoutParams(lParams);
        // Insertion at index 0 puts the newest avatar first, so avatars added in list order appear
        // reversed.
        likesLayout.addView(imageView, 0);
        imageView.setId(R.id.comment_all_item_avatar);
        imageView.setTag(userId);
        imageView.setOnClickListener(activity);

        ImageUtils.displayImage(url, imageView);
    }

    /**
     * Removes avatars whose tag equals the current user's id and hides the section once no avatar
     * is left.
     */
    public void removeOwnLike() {
        int count = likesLayout.getChildCount();
        LogUtils.warn("count >", count + " ");
        for (int i = 0; i < count; i++) {
            View view = likesLayout.getChildAt(i);
            if (view != null && view.getTag() != null && ChufabaApplication.getCurrentUser() != null
                    && ChufabaApplication.getCurrentUser().getId() == (int) view.getTag()) {
                likesLayout.removeViewAt(i);
            }
        }

        if (likesLayout.getChildCount() == 0) {
            viewHolder.getView(R.id.likes_view).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the likes section from a list, showing at most 24 avatars; preview, null or empty
     * input hides the section and returns.
     */
    public void setLikes(List<LikesUser> likes) {
        likesLayout.removeAllViews();
        if (preview || likes == null || likes.size() == 0) {
            if (viewHolder.getView(R.id.likes_view) != null) {
                viewHolder.getView(R.id.likes_view).setVisibility(View.GONE);
            }
            return;
        }
        viewHolder.getView(R.id.likes_view).setVisibility(View.VISIBLE);

        int size;
        // Caps the avatars at 24, e.g. 30 likes show 24 avatars.
        if (24 > likes.size()) {
            size = likes.size();
        } else {
            size = 24;
        }
        for (int i = 0; i < size; i++) {
            LikesUser likesUser = likes.get(i);
            addLikeAvatar(likesUser.getAvatar(), likesUser.getId());
            // Finding the current user among the shown likers marks the review as liked and
            // switches the like button on; a liker beyond the first 24 is not checked.
            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().getId() == likesUser.getId().intValue()) {// 自己在点赞列表里面时，将点赞按钮设为点赞状态
                poiComment.liked = true;

                LikeCommentShareView likeCommentShareView = (LikeCommentShareView) activity.getViewById(R.id.LikeCommentShareView);
                likeCommentShareView.setLikeState(true);
            }
        }

        // The full-list link appears when the cap is reached, so exactly 24 likes also show it,
        // labeled with the total count.
        if (size < 24) {
            viewHolder.getView(R.id.more_likes).setVisibility(View.GONE);
        } else {
            TextView more_likes = (TextView) viewHolder.getView(R.id.more_likes);
            more_likes.setVisibility(View.VISIBLE);
            more_likes.setText("全部的赞 （" + likes.size() + "）");
        }
    }

    /**
     * Inflates one row per comment in list order after clearing the old rows; preview, an empty
     * list or a missing container hides the comments section.
     */
    public void setComments(List<Comment> comments) {
        LinearLayout commentListLayout = (LinearLayout) viewHolder.getView(R.id.comment_list);
        if (commentListLayout != null) {
            commentListLayout.removeAllViews();
        }

        if (preview || comments == null || comments.size() == 0 || commentListLayout == null) {

            activity.getViewById(R.id.comments).setVisibility(View.GONE);
            return;
        }
        activity.getViewById(R.id.comments).setVisibility(View.VISIBLE);

        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            View commentItemView = activity.getLayoutInflater().inflate(R.layout.comment_all_list_item, null);

            BaseSimpleDraweeView imageView = (BaseSimpleDraweeView) activity.getViewById(commentItemView, R.id.comment_all_item_avatar);
            ImageUtils.displayImage(comment.getFromAvatar(), imageView);
            imageView.setTag(comment.getFromId());
            imageView.setOnClickListener(activity);
            // The VIP tag is hidden only when the flag is false; a null flag leaves it as the
            // layout has it.
            if (comment.getFromVip() != null && !comment.getFromVip()) {
                activity.getViewById(commentItemView, R.id.user_vip_tag).setVisibility(View.GONE);
            }

            TextView expandableTextView = (TextView) activity.getViewById(commentItemView, R.id.expandable_text);
            expandableTextView.setText(comment.getContent());

            TextView commentTimeView = (TextView) activity.getViewById(commentItemView, R.id.comment_all_item_time);
            commentTimeView.setText(comment.getTime());
            TextView replyButton = (TextView) activity.getViewById(commentItemView, R.id.comment_all_item_reply_btn);
            // On the current user's own comments the reply button gets a delete label; either way
            // its tag is the comment's list index, so the activity decides which action to take.
            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().getId() == comment.getFromId().intValue()) {
                replyButton.setText("删除");
            }
            replyButton.setTag(i);
            replyButton.setOnClickListener(activity);

            TextView fromName = (TextView) activity.getViewById(commentItemView, R.id.comment_all_item_from_user_name);
            fromName.setText(comment.getFromName());
            fromName.setTag(comment.getFromId());
            fromName.setOnClickListener(activity);

            // A comment with no target name is a top-level comment, so the whole reply-to part is
            // hidden.
            if (comment.getToName() != null) {
                TextView toName = (TextView) activity.getViewById(commentItemView, R.id.comment_all_item_to_user_name);
                toName.setText(comment.getToName());
                toName.setTag(comment.getToId());
                toName.setOnClickListener(activity);
            } else {
                activity.getViewById(commentItemView, R.id.comment_all_item_reply_to).setVisibility(View.GONE);
            }
            // The expand toggle is always hidden here, so full comment text is shown.
            activity.getViewById(commentItemView, R.id.expand_collapse).setVisibility(View.GONE);

            commentListLayout.addView(commentItemView);
        }
    }

    /**
     * Swaps the like/comment/share bar for the input row and brings up the keyboard;
     * hideCommentInput reverses this.
     */
    public void showCommentInput() {
        CommonUtils.focusAndShowKeyboard(activity, commentInput);
        viewHolder.getView(R.id.comment_add_layout).setVisibility(View.VISIBLE);
        viewHolder.getView(R.id.LikeCommentShareView).setVisibility(View.GONE);
    }

    public void hideCommentInput() {
        // Errors while hiding the keyboard or views are printed and ignored, so the caller never
        // sees them.
        try {
            if (commentInput != null && activity != null) {
                CommonUtils.hideKeyboard(activity, commentInput);
                viewHolder.getView(R.id.comment_add_layout).setVisibility(View.GONE);
                viewHolder.getView(R.id.LikeCommentShareView).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a reply hint and stores replyTo as the input's tag only when it has a non-zero author
     * id and a non-blank name; otherwise it goes back to a plain comment hint and a null tag.
     */
    public void updateReplyHint() {
        if (replyTo != null && replyTo.getFromId() != 0 && !StringUtils2.isBlank(replyTo.getFromName())) {
            commentInput.setHint("回复:" + replyTo.getFromName());
            commentInput.setTag(replyTo);
        } else {
            commentInput.setHint("评论");
            commentInput.setTag(null);
        }
    }

    /**
     * Posts the input text as a new comment on this review by its uuid; empty input sends nothing.
     * The result reaches the activity's task listener under the NEW_COMMENT id.
     */
    public void submitComment() {
        String comment_content = commentInput.getText().toString();
        if (StringUtils.isEmpty(comment_content)) {
            return;
        }

        String url = String.format("https://api.tuyou.example/pois/comments/%s/comments/new.json", poiComment.uuid);
        HttpTask task = HttpTask.obtain(ImpressionEventHandler.NEW_COMMENT, "httpPost", null,
                activity.getTaskListener(), url);
        task.model = BaseTask.HTTPMODEL.String;
        task.params.put("content", comment_content);
        // When replying, it also sends the target comment's id and its author's id.
        if (replyTo != null) {
            task.params.put("to_cid", replyTo == null ? 0 : replyTo.getId());
            task.params.put("to_id", replyTo == null ? 0 : "" + replyTo.getFromId());
        }
        task.params.put("r", "id");
        ChufabaApplication.app.addTask(task);
    }

    public RepostDialog getRepostDialog() {
        return repostDialog;
    }

    public void setRepostDialog(RepostDialog repostDialog) {
        this.repostDialog = repostDialog;
    }

    /**
     * 分享回调
     */
    private PlatformActionListener shareListener = new PlatformActionListener() {
        @Override
        public void onError(Platform platform, int arg1, Throwable e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }

                }
            });
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            // A completed share adds one to the counter for the link and logs an analytics event
            // before the UI update.
            if (!StringUtils2.isBlank(shareUrl)) {
                RouteThemeCounter.incrementShare(shareUrl);
            }
            com.umeng.analytics.MobclickAgent.onEvent(activity, "share_ct");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");

                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform paramPlatform, int paramInt) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "分享取消", Toast.LENGTH_LONG).show();
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Fills and shows the repost dialog with this review's title, text, photos and link, and does
     * nothing before setPoiComment. The flag chooses the dialog constructor and whether the share
     * listener is attached.
     */
    public void showShareDialog(boolean justEventTriggerByPushClkPublish) {
        if (poiComment != null) {
            String desc = poiComment.getDesc();
            String title = poiComment.poi_name;

            // The link starts from a base string resource and gets the review's own path, or a
            // notes path built from its uuid when that path is blank.
            shareUrl = activity.getString(R.string.chufaba_url);
            String logoUrl;
            String[] urls = null;
            List<String> images = poiComment.getImages();
            if (!CommonUtils.isCollectionEmpty(images)) {
                // The first photo with the image host prefix becomes the share thumbnail, and
                // every non-null path in the array gets the same prefix; without photos a fixed
                // logo resource is used.
                logoUrl = ApiUrls.imageHost + images.get(0);
                urls = images.toArray(new String[images.size()]);
                for (int i = 0; i < urls.length; i++) {
                    if (urls[i] != null) {
                        urls[i] = ApiUrls.imageHost + urls[i];
                    }
                }
            } else {
                logoUrl = activity.getString(R.string.share_logo_url);
            }

            if (!StringUtils2.isBlank(poiComment.url)) {
                shareUrl += poiComment.url;
            } else {
                String url = NoteUrlUtils.toNotesUrl(poiComment.uuid);
                if (!StringUtils2.isBlank(url)) {
                    shareUrl += url;
                }
            }


            // The dialog is made once and then reused, so the flag only picks the constructor on
            // the first call.
            if (repostDialog == null) {
                if (justEventTriggerByPushClkPublish == false) {
                    repostDialog = new RepostDialog(activity, true, true, 5);
                } else {
                    repostDialog = new RepostDialog(activity, 5);
                }
            }
            // With the flag set, no share listener is attached here, so a reused dialog keeps any
            // listener set earlier.
            if (justEventTriggerByPushClkPublish == false) {
                repostDialog.setCallback(shareListener);
            }
            repostDialog.setChangtuClick(activity);
            repostDialog.setResourceType(ResourceType.POI_COMMENT);
            repostDialog.setResourceId(poiComment.id);
            repostDialog.setResourceUUID(poiComment.uuid);
            repostDialog.setChatMessage(ChatMessage.fromPoiComment(poiComment));
            // If sharing needs a login, the login dialog opens and a successful login continues
            // with the in-app repost.
            repostDialog.setUserLoginCallback(new SimpleActionListener() {
                @Override
                public void onAction() {
                    activity.showLoginDialog(new LoginDialog.LoginCallback() {
                        @Override
                        public void success(Object object) {
                            if (repostDialog != null) {
                                repostDialog.repostToChufaba();
                            }
                        }

                        @Override
                        public void start(Object object) {

                        }

                        @Override
                        public void cancel(Object object) {
                        }
                    });
                }
            });
            repostDialog.setImageUrl(logoUrl);
            repostDialog.setImageArray(urls);
            repostDialog.setUrl(shareUrl);
            repostDialog.setTitleUrl(shareUrl);
            repostDialog.setTitle(title);
            String text;
            // 转发自己的印象，则只使用描述
            if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == poiComment.user_id) {
                text = desc;
            } else {
                // 转发别人的印象，则在描述前加上作者的用户名前缀
                text = String.format(activity.getString(R.string.common_repost_user_format), poiComment.getUserName()) + desc;
            }
            repostDialog.setText(text);
            repostDialog.setSite("途游-旅行计划");
            repostDialog.setSiteUrl("http://tuyou.example");
            repostDialog.show();
        }
    }

    /**
     * Shows the bottom preview bar only when preview is already on, so setPreview(true) has to
     * come first.
     */
    public void setBottomPreview(boolean bottomPreview) {
        this.bottomPreview = bottomPreview;
        if (bottomPreview && preview) {
            activity.getViewById(R.id.bottom_preview).setVisibility(View.VISIBLE);
        }
    }

    public PlatformActionListener getShareListener() {
        return shareListener;
    }

    /**
     * Only the review's author gets the custom action bar with the status and more buttons, set at
     * the top right and 120dp wide. poiComment must be set first, or nothing changes.
     */
    public void setupActionBar() {
        if (poiComment != null && ChufabaApplication.getCurrentUser() != null && poiComment.user_id == ChufabaApplication.getCurrentUser().getId()) {
            View v = LayoutInflater.from(activity).inflate(R.layout.pc_comment_activity_title_layout, null);
            // The status view is hidden yet still gets its click listener, so the activity handles
            // it if it is shown later.
            v.findViewById(R.id.pc_comment_status_view).setVisibility(View.GONE);
            v.findViewById(R.id.pc_comment_status_view).setOnClickListener(activity);
            v.findViewById(R.id.more).setOnClickListener(activity);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(DisplayUtil.dpToPx(120), ActionBar.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            activity.getSupportActionBar().setCustomView(v, params);
        }
    }
}
